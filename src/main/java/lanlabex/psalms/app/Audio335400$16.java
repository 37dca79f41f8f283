/*
 * Relays a StreamInfoTask download callback to the enclosing Audio335400 for one AudioItem,
 * passing metadata to showTrackInfoDialog with that item.
 */
package lanlabex.psalms.app;

final class Audio335400$16 implements StreamInfoTask.DownloadCallback {
    final Audio335400 this$0;
    final AudioItem item;
    
    Audio335400$16(Audio335400 audio335400, AudioItem audioItem) {
        this.this$0 = audio335400;
        this.item = audioItem;
    }
    
    @Override
    public void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfoDialog(this.item, trackMetadata);
    }
    
    @Override
    public void onUrlError(String url, int failType) {
        // Only failType -3 or -1 records the url in lastFailedUrl; any other code leaves it
        // unchanged.
        if (failType == -3 || failType == -1)
            this.this$0.lastFailedUrl = url;
    }
}

/*
 * Relays a StreamInfoTask download callback to the enclosing Audio335399 for one AudioItem,
 * passing metadata to showTrackInfo with that item.
 */
package lanlabex.psalms.app;

final class Audio335399$16 implements StreamInfoTask.DownloadCallback {
    final Audio335399 this$0;
    final AudioItem item;
    
    Audio335399$16(Audio335399 audio335399, AudioItem audioItem) {
        this.this$0 = audio335399;
        this.item = audioItem;
    }
    
    @Override
    public void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public void onError(String url, int failType) {
        // Only failType -3 or -1 records the url in lastBadHtml; any other code leaves it
        // unchanged.
        if (failType == -3 || failType == -1)
            this.this$0.lastBadHtml = url;
    }
}

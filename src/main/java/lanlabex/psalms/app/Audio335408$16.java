/*
 * Callback for a StreamInfoTask download tied to one AudioItem. Metadata goes to the outer
 * postTrackInfo for that item, and error statuses -1 and -3 store the returned HTML in the outer
 * lastHtml.
 */
package lanlabex.psalms.app;

final class Audio335408$16 implements StreamInfoTask.DownloadCallback {
    final Audio335408 this$0;

    final AudioItem val$audioItem;

    Audio335408$16(Audio335408 audio335408, AudioItem audioItem) {
        this.this$0 = audio335408;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastHtml = html;
                return;
            // Any other status is ignored, and lastHtml keeps its previous value.
            default:
                return;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        this.this$0.postTrackInfo(this.val$audioItem, trackInfo);
    }
}

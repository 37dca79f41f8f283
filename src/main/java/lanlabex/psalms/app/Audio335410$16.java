/*
 * Routes a StreamInfoTask download result for one AudioItem back to Audio335410: metadata goes to
 * showTrackInfo with that item, and an error may record its message.
 */
package lanlabex.psalms.app;

final class Audio335410$16 implements StreamInfoTask.DownloadCallback {
    final Audio335410 this$0;
    final AudioItem val$item;

    Audio335410$16(Audio335410 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // only these two status codes keep the message
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = message;
                return;
            // Any other code discards the message, and lastBadHtml keeps its earlier value.
            default:
                return;
        }
    }
}

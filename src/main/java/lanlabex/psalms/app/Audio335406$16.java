/*
 * Callback for a stream-info download on Audio335406. An error with code -3 or -1 keeps its text
 * in lastBadHtml. Metadata is handed to owner.postTrackInfo together with the item.
 */
package lanlabex.psalms.app;

final class Audio335406$16 implements StreamInfoTask.DownloadCallback {
    final Audio335406 owner;
    final AudioItem item;

    Audio335406$16(Audio335406 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onError(String badHtml, int status) {
        // Other status codes are ignored, and lastBadHtml keeps its previous value.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.postTrackInfo(item, metadata);
    }
}

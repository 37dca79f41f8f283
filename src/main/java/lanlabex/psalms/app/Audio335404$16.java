/*
 * Callback for a stream-info download on Audio335404. An error with code -3 or -1 keeps its text
 * in lastBadHtml. A success passes the item and its metadata to access$3100.
 */
package lanlabex.psalms.app;

final class Audio335404$16 implements StreamInfoTask.DownloadCallback {
    final Audio335404 owner;
    final AudioItem item;

    Audio335404$16(Audio335404 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String str, int i) {
        // Any other error code is ignored, and lastBadHtml keeps its earlier value.
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = str;
                break;
        }
    }

    @Override
    public final void onSuccess(TrackMetadata trackMetadata) {
        Audio335404.access$3100(owner, item, trackMetadata);
    }
}

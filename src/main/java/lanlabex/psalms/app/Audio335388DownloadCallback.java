/*
 * Receives stream download callbacks for one AudioItem on behalf of Audio335388: status -3 or -1
 * stores the returned HTML in lastBadHtml, other statuses are ignored, and metadata is forwarded
 * with the item.
 */
package lanlabex.psalms.app;

final class Audio335388DownloadCallback implements StreamInfoTask.DownloadCallback {
    final Audio335388 audio;
    final AudioItem item;


    Audio335388DownloadCallback(Audio335388 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onDownloadStatus(String html, int status) {
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
    }


    @Override
    public final void onTrackMetadata(TrackMetadata m) {
        audio.onGotTrackMetadata(item, m);
    }
}

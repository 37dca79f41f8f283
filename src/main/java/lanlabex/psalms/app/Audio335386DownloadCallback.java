/*
 * Receives stream download callbacks for one AudioItem on behalf of Audio335386: status -3 or -1
 * stores the returned HTML in lastBad7Html, other statuses are ignored, and metadata is forwarded
 * with the item.
 */
package lanlabex.psalms.app;

final class Audio335386DownloadCallback implements StreamInfoTask.DownloadCallback {
    final Audio335386 audio;
    final AudioItem item;


    Audio335386DownloadCallback(Audio335386 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onDownloadStatus(String html, int status) {
        if (status == -3 || status == -1) {
            audio.lastBad7Html = html;
        }
    }


    @Override
    public final void onTrackMetadata(TrackMetadata m) {
        audio.onGotTrackMetadata(item, m);

    }
}

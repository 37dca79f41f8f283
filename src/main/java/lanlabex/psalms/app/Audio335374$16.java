/*
 * Download callback for one AudioItem: a result opens the track-info dialog for that item with the
 * received metadata.
 */
package lanlabex.psalms.app;

final class Audio335374$16 implements StreamInfoTask.DownloadCallback {
    final Audio335374 audio;

    final AudioItem item;

    Audio335374$16(Audio335374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatusChanged(String url, int status_code_and_sample) {
        // For status -3 or -1 the URL is kept in audio.lastBadHtml.
        if (status_code_and_sample == -3 || status_code_and_sample == -1) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }
}

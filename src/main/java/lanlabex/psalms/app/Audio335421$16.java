/*
 * Callback for a stream-info download: error codes -3 or -1 store the error text in the activity's
 * lastBadHtml, and received metadata goes to Audio335421.showTrackInfo.
 */
package lanlabex.psalms.app;

final class Audio335421$16 implements StreamInfoTask.DownloadCallback {
    final Audio335421 audio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audio335421.showTrackInfo(audio, item, trackmetadata);
    }

    Audio335421$16(Audio335421 audio_, AudioItem audioitem) {
        audio = audio_;
        item = audioitem;
    }
}

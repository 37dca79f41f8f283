/*
 * Callback that hands metadata for the captured item to Audio335384.onTrackInfoReady, and on an
 * error at stage -1 or -3 keeps the result text in lastBadHtml, ignoring any other stage.
 */
package lanlabex.psalms.app;

final class Audio335384$16 implements StreamInfoTask.DownloadCallback {
    final Audio335384 audio;
    final AudioItem item;
    
    Audio335384$16(Audio335384 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
	public final void onError(String result, int stage) {
        switch (stage) {
            case -1:
            case -3:
                audio.lastBadHtml = result;
                return;
        }
    }
    
    @Override
	public final void onMetadata(TrackMetadata dr) {
        audio.onTrackInfoReady(item, dr);
    }
}

/*
 * Callback for one item's metadata download: a result is shown through showTrackInfo on the
 * Audio335397 screen, error codes -3 and -1 keep the returned HTML in lastBadHtml, and every other
 * code is ignored.
 */
package lanlabex.psalms.app;

final class Audio335397$16 implements TrackMetadataDownloader.DownloadCallback {

	final Audio335397	this$0;
	final AudioItem	val$item;

	Audio335397$16(final Audio335397 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this.this$0.showTrackInfo(this.val$item, trackMetadata);
	}
}

/*
 * Receives the outcome of a stream info download for one item: metadata is handed with the
 * activity and item to showTrackInfo, while an error may keep the returned page.
 */
package lanlabex.psalms.app;

final class Audio335418$16 implements StreamInfoTask.DownloadCallback {
	final Audio335418 activity;
	final AudioItem item;

	Audio335418$16(Audio335418 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the page that came back
		switch (errorCode) {
		// Any other code leaves lastBadHtml holding whatever page an earlier error stored.
		case -3:
			activity.lastBadHtml = html;
			break;
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio335418.showTrackInfo(activity, item, metadata);
	}
}

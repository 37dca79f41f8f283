/*
 * Relays download callbacks for one AudioItem to an Audio335377 activity: onError stores the given
 * file URI only for formats -3 and -1, and metadata is shown through showTrackInfo with the item.
 */
package lanlabex.psalms.app;

/**
 * StreamInfoTask.DownloadCallback implementation
 */
final class Audio335377DownloadListener implements StreamInfoTask.DownloadCallback {

	Audio335377DownloadListener(Audio335377 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String fileUri, final int format) {
		// Only formats -3 and -1 update the stored file URI
		if (format == -3 || format == -1) {
			// Each later call with either format overwrites the earlier URI.
			activity.audioFileUri = fileUri;
		} else {
			return;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata data) {
		activity.showTrackInfo(item, data);
	}

	final Audio335377 activity;
	final AudioItem item;
}

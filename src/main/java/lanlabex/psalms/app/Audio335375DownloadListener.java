/*
 * Relays download callbacks for one AudioItem to an Audio335375 activity: a resolved file URI is
 * stored on it only for formats -3 and -1, and metadata is passed on together with the item.
 */
package lanlabex.psalms.app;

/**
 * StreamInfoTask.DownloadCallback implementation
 */
final class Audio335375DownloadListener implements StreamInfoTask.DownloadCallback {

	Audio335375DownloadListener(Audio335375 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFileResolved(final String fileUri, final int format) {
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
		Audio335375.access$3100(activity, item, data);
	}

	final Audio335375 activity;
	final AudioItem item;
}

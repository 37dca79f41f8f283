package lanlabex.psalms.app;

/**
 * Runnable responsible for starting to download a track if the track info could not be got
 */
final class Audio335377TrackInfoRunnable implements Runnable {

	Audio335377TrackInfoRunnable(Audio335377 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;

		// Fills the same values as the listener's null-result path.
		activity.trackUrl = item.uri;
		activity.trackAuthor = "";
		activity.trackDescription = "";
		activity.trackThumbnailUrl = "";
		activity.trackComment = "";
		activity.trackTitle = item.title;

		activity.prepareForDownload();

		activity.downloadRequested = true;
		activity.showDialog(2);
	}

	final Audio335377 activity;
	final AudioItem item;
}

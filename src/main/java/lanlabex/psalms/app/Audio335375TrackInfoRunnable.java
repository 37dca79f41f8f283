package lanlabex.psalms.app;

/**
 * Runnable responsible for starting to download a track if the track info could not be got
 */
final class Audio335375TrackInfoRunnable implements Runnable {

	Audio335375TrackInfoRunnable(Audio335375 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio335375.access$5200(activity);
		Audio335375.access$5400(activity);

		// Fills the same values as the listener's null-result path, but here access$5400 runs
		// before these fields are set and before downloadRequested is true.
		activity.trackUrl = item.url;
		activity.trackAuthor = "";
		activity.trackDescription = "";
		activity.trackThumbnailUrl = "";
		activity.trackComment = "";
		activity.trackTitle = item.title;

		activity.prepareForDownload();
		
		activity.downloadRequested = true;
		activity.showDialog(2);
	}
	
	final Audio335375 activity;
	final AudioItem item;
}

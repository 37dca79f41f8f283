/*
 * Handles the track-info result for one AudioItem in an Audio335377 activity: it removes dialog 3,
 * clears the pending task and item, fills the track fields from the result and the item, prepares
 * and flags the download, then shows dialog 2.
 */
package lanlabex.psalms.app;

/**
 * TrackInfoListener implementation
 */
final class Audio335377TrackInfoListener implements TrackInfoListener {

	Audio335377TrackInfoListener(Audio335377 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;

		activity.trackUrl = item.uri;
		if(result != null) {
			activity.trackAuthor = result.artist;
			activity.trackDescription = result.album;
			activity.trackThumbnailUrl = result.year;
		}
		else {
			// A null result still starts the download, with these fields empty.
			activity.trackAuthor = "";
			activity.trackDescription = "";
			activity.trackThumbnailUrl = "";
		}
		// Cleared on both paths.
		activity.trackComment = "";
		activity.trackTitle = item.title;

		activity.prepareForDownload();
		
		// Raised only after prepareForDownload has returned.
		activity.downloadRequested = true;
		activity.showDialog(2);
	}

	final Audio335377 activity;
	final AudioItem item;
}

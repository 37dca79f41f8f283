/*
 * Handles the track-info result for one AudioItem in an Audio335375 activity: it removes dialog 3,
 * fills the activity's track fields from the result and the item, prepares and flags the download,
 * then shows dialog 2. A null result leaves author, description and thumbnail empty, and the
 * download still starts.
 */
package lanlabex.psalms.app;

/**
 * TrackInfoListener implementation
 */
final class Audio335375TrackInfoListener implements TrackInfoListener {

	Audio335375TrackInfoListener(Audio335375 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		activity.removeDialog(3);
		Audio335375.access$5200(activity);

		activity.trackUrl = item.url;
		if(result != null) {
			activity.trackAuthor = result.author;
			activity.trackDescription = result.description;
			activity.trackThumbnailUrl = result.thumbnailUrl;
		}
		else {
			activity.trackAuthor = "";
			activity.trackDescription = "";
			activity.trackThumbnailUrl = "";
		}
		// Cleared on both paths, unlike the result-derived fields.
		activity.trackComment = "";
		activity.trackTitle = item.title;

		activity.prepareForDownload();
		
		activity.downloadRequested = true;
		Audio335375.access$5400(activity);
		activity.showDialog(2);
	}

	final Audio335375 activity;
	final AudioItem item;
}

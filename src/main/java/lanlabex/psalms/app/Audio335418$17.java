/*
 * Fills the activity's track info fields for one item from a looked-up TrackInfo, dismisses dialog
 * 3 and shows dialog 2; title and description always come from the item itself.
 */
package lanlabex.psalms.app;

final class Audio335418$17 implements TrackInfoListener {
	final Audio335418 activity;
	final AudioItem item;

	Audio335418$17(Audio335418 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio335418.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set blank rather than
		// left null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio335418.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio335418.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}

/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package lanlabex.psalms.app;

final class Audio335418$18 implements Runnable {
	final Audio335418 activity;
	final AudioItem item;

	Audio335418$18(Audio335418 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio335418.clearTrackInfo(activity);
		// Unlike the listener path, prepareTrackInfo runs here before the fields are filled, not
		// after refreshTrackInfo.
		Audio335418.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio335418.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

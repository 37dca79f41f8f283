/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package lanlabex.psalms.app;

final class Audio335419$18 implements Runnable {
	final Audio335419 activity;
	final AudioItem item;

	Audio335419$18(Audio335419 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio335419.clearTrackInfo(activity);
		// Unlike the listener path, prepareTrackInfo runs here before the fields are filled, not
		// after refreshTrackInfo.
		Audio335419.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio335419.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

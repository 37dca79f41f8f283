/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3,
 * resetting track info and clearing artist, album, year and shoutcast to empty strings.
 */
package lanlabex.psalms.app;

final class Audio335414$18 implements Runnable {

    private final Audio335414 owner;
    private final AudioItem item;

    Audio335414$18(Audio335414 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}

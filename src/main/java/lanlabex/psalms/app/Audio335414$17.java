/*
 * Fills the owner's track-info fields for one item, then shows dialog 2 after removing dialog 3.
 * Title and description come from the item; artist, album and year come from the received track
 * info, or are empty strings when it is null. The shoutcast field is always cleared.
 */
package lanlabex.psalms.app;

final class Audio335414$17 implements TrackInfoListener {

    private final Audio335414 owner;
    private final AudioItem item;

    Audio335414$17(Audio335414 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}

/*
 * Receives track info for one item and shows it in dialog 2. Dialog 3 and the progress dialog are
 * closed first. Title and description come from the item, while artist, album and year come from
 * the info, or become empty strings when the info is null. The views are updated before the dialog
 * is prepared and shown.
 */
package lanlabex.psalms.app;

final class Audio335397$17 implements TrackInfoListener {

	final Audio335397	this$0;
	final AudioItem	val$item;

	Audio335397$17(final Audio335397 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo localTrackInfo) {
		this.this$0.removeDialog(3);

		this.this$0.dismissProgressDialog();

		this.this$0.trackInfoTitle = this.val$item.title;
		if (null != localTrackInfo) {
			this.this$0.trackInfoArtist = localTrackInfo.artist;
			this.this$0.trackInfoAlbum = localTrackInfo.album;
			this.this$0.trackInfoYear = localTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();

		this.this$0.showDialog(2);
	}
}

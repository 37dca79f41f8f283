/*
 * Shows the track-info dialog for one item without any fetched details. After closing dialog 3 and
 * the progress dialog, it fills in the item's title and description, blanks the artist, album,
 * year and trackInfoShoutcast fields, refreshes the views and opens dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335397$18 implements Runnable {

	final Audio335397	this$0;
	final AudioItem	val$item;

	Audio335397$18(final Audio335397 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		this.this$0.dismissProgressDialog();
		this.this$0.prepareTrackInfoDialog();

		this.this$0.trackInfoTitle = this.val$item.title;

		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

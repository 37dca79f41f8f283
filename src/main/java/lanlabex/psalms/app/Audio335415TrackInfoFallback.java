/*
 * Opens dialog 2 for one item without any lookup. It clears the task and pending item, then fills
 * the dialog fields from the item's title and description.
 */
package lanlabex.psalms.app;

final class Audio335415TrackInfoFallback implements Runnable {
	final Audio335415 audio;
	final AudioItem item;
	Audio335415TrackInfoFallback(Audio335415 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask=null;
		audio.pendingTrackInfoItem=null;
		audio.trackInfoTitle=item.title;
		// Artist, album, year and shoutcast are set to empty strings, so no values from an earlier
		// item stay in these fields.
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		// The dialog's scroll position resets to 0.
		audio.trackInfoScrollY=0;
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}
}

/*
 * Takes the result of a track lookup for one item. It removes dialog 3, clears the task and
 * pending item, then fills the track-info fields and shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335415TrackInfoListener implements TrackInfoListener {
	final Audio335415 audio;
	final AudioItem item;
	Audio335415TrackInfoListener(Audio335415 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask=null;
		audio.pendingTrackInfoItem=null;
		audio.trackInfoTitle=item.title;
		// A null result still opens the dialog. Artist, album and year are then left empty, as in
		// the fallback path.
		if(info!=null) {
			audio.trackInfoArtist=info.artist;
			audio.trackInfoAlbum=info.album;
			audio.trackInfoYear=info.year;
		}
		else {
			audio.trackInfoArtist="";
			audio.trackInfoAlbum="";
			audio.trackInfoYear="";
		}
		// Shoutcast is blank on both branches, and the description always comes from the item.
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		audio.trackInfoScrollY=0;
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}
}

/*
 * Opens dialog 2 for one item with only its title and description. It calls Audio335416's static
 * helpers around filling the fields.
 */
package lanlabex.psalms.app;

final class Audio335416TrackInfoFallback implements Runnable {
	final Audio335416 audio;
	final AudioItem item;
	Audio335416TrackInfoFallback(Audio335416 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio335416.access$5200(audio);
		Audio335416.access$5400(audio);
		audio.trackInfoTitle=item.title;
		// The lookup fields are overwritten with empty strings rather than left as they were, so
		// nothing from an earlier item stays in them.
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		Audio335416.access$4900(audio);
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}
}

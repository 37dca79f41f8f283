/*
 * Shows the track-info dialog for the captured item with only its title and description, leaving
 * artist, album, year and shoutcast empty; dialog id 3 is removed and dialog id 2 shown.
 */
package lanlabex.psalms.app;

final class Audio335384$18 implements Runnable {
    final Audio335384 audio;
    final AudioItem item;
    
    Audio335384$18(Audio335384 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoFields();
        audio.dismissTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

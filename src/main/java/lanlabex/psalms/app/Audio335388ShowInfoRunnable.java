/*
 * Shows track info for an AudioItem without fetched metadata: title and description come from the
 * item, artist, album, year and shoutcast are blanked, and dialog 3 is closed before dialog 2
 * opens.
 */
package lanlabex.psalms.app;

final class Audio335388ShowInfoRunnable implements Runnable {
    final Audio335388 audio;
    final AudioItem item;


    Audio335388ShowInfoRunnable(Audio335388 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.updateSongPosn();
        // Removing the pending lazySleep callback keeps it from running while the info dialog is
        // showing.
        audio.handler.removeCallbacks(audio.lazySleep);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.getTrackInfoFields();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

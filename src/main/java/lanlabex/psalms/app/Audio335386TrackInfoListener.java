/*
 * Fills Audio335386's track info fields when a lookup completes and opens dialog 2 after closing
 * dialog 3. Title and description always come from the AudioItem; artist, album and year come from
 * the TrackInfo, or become empty strings when it is null.
 */
package lanlabex.psalms.app;

final class Audio335386TrackInfoListener implements TrackInfoListener {
    final Audio335386 audio;
    final AudioItem item;


    Audio335386TrackInfoListener(Audio335386 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.updateSongPosn();

        audio.trackInfoTitle = item.title;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Shoutcast is cleared whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.getTrackInfoFields();

        audio.showingTrackInfo = true;
        audio.handler.removeCallbacks(audio.lazySleep);
        audio.showDialog(2);
    }
}

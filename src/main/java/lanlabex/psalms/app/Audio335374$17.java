/*
 * Fills the track-info fields of audio when track info arrives: title and description come from
 * item, artist, album and year come from info, and trackInfoShoutcast is cleared. It then
 * refreshes the views, prepares the dialog and shows dialog 2 after removing dialog 3.
 */
package lanlabex.psalms.app;

final class Audio335374$17 implements TrackInfoListener {
    final Audio335374 audio;

    final AudioItem item;

    Audio335374$17(Audio335374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio335374.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio335374.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio335374.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}

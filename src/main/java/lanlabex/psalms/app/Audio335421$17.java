/*
 * Fills the activity's track-info fields from a TrackInfo result, then swaps dialogs: dialog 3 is
 * removed before the fields are rebuilt, and dialog 2 is shown only after populateTrackInfo and
 * updateTrackInfoState have run.
 */
package lanlabex.psalms.app;

final class Audio335421$17 implements TrackInfoListener {
    final Audio335421 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio335421.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio335421.populateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio335421.updateTrackInfoState(audio);
        audio.showDialog(2);
    }

    Audio335421$17(Audio335421 audio_, AudioItem audioitem) {
        audio = audio_;
        item = audioitem;
    }
}

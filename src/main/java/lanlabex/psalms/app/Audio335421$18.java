/*
 * Shows the track-info dialog with only the item's title and description and every other field
 * blank, following the same remove, reset, populate, show order as Audio335421$17.
 */
package lanlabex.psalms.app;

final class Audio335421$18 implements Runnable {
    final Audio335421 audio;
    final AudioItem item;

    @Override
    public final void run() {
        // This one empty string fills all five blanked fields.
        String s = "";
        audio.removeDialog(3);
        Audio335421.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = s;
        audio.trackInfoAlbum = s;
        audio.trackInfoYear = s;
        audio.trackInfoShoutcast = s;
        audio.trackInfoDescription = item.description;
        Audio335421.populateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio335421.updateTrackInfoState(audio);
        audio.showDialog(2);
    }

    Audio335421$18(Audio335421 audio_, AudioItem audioitem) {
        audio = audio_;
        item = audioitem;
    }
}

/*
 * Shows the track-info dialog with only the item's title and description, all other fields empty,
 * after removing dialog 3.
 */
package lanlabex.psalms.app;

final class Audio335374$18 implements Runnable {
    final Audio335374 audio;

    final AudioItem item;

    Audio335374$18(Audio335374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio335374.resetTrackInfoState(audio);
        // Here the dialog is prepared before the fields are filled, and the views are refreshed
        // afterwards.
        Audio335374.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio335374.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/*
 * Runnable that opens the track-info dialog from the item's title and description alone, setting
 * artist, album, year and the Shoutcast field to empty strings.
 */
package lanlabex.psalms.app;

final class Audio335390$18 implements Runnable 
{

    Audio335390$18(Audio335390 audio, AudioItem audioitem)
    {
    	item = audioitem;
        this.audio = audio;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio335390 audio;
}

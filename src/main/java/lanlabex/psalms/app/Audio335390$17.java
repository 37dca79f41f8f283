/*
 * Listener that fills the activity's track-info fields from a fetched TrackInfo plus the item's
 * own title and description, empties the Shoutcast field, then prepares and shows the dialog.
 */
package lanlabex.psalms.app;

final class Audio335390$17 implements TrackInfoListener 
{

    Audio335390$17(Audio335390 audio, AudioItem audioitem)
    {
    	item = audioitem;
        this.audio = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
        	audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
        	audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio335390 audio;
}

/*
 * Turns a TrackInfo result for one item into the activity's track-info display. It removes managed
 * dialog 3, takes title and description from the item and artist, album and year from the result,
 * then opens dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335417TrackInfoListener implements TrackInfoListener
{
    //-------------------------------------------------------------------------------------
	Audio335417 mm_activity;
	AudioItem mm_item;
	
    //-------------------------------------------------------------------------------------
    Audio335417TrackInfoListener (Audio335417 activity, AudioItem item)
	{
		mm_activity = activity;
		mm_item     = item;
	}

    //-------------------------------------------------------------------------------------
    @Override
    public final void onTrackInfo (TrackInfo track_info)
	{
		mm_activity.removeDialog        (3);
		mm_activity.clearTrackInfo      ();
		mm_activity.trackInfoTitle			   		  = mm_item.title;

		// A null result does not stop the display: the dialog still opens with artist, album and
		// year set to empty strings instead of null.
		if (track_info != null)
		{
			mm_activity.trackInfoArtist       		  = track_info.artist;
			mm_activity.trackInfoAlbum		          = track_info.album;
			mm_activity.trackInfoYear				  = track_info.year;
		}
		else
		{
			mm_activity.trackInfoArtist       		  = "";
			mm_activity.trackInfoAlbum        		  = "";
			mm_activity.trackInfoYear         		  = "";
		}

		mm_activity.trackInfoShoutcast                = "";
		mm_activity.trackInfoDescription              = mm_item.description;
		mm_activity.updateTrackInfoText               ();
		// showingTrackInfo and the buttons are updated after the text is built, just before the
		// dialog opens.
		mm_activity.showingTrackInfo                  = true;
		mm_activity.updateTrackInfoButtons            ();
		mm_activity.showDialog                        (2);
	}
}

/*
 * Shows track info built from a playlist item alone: title and description come from the item,
 * artist, album, year and shoutcast are blanked, and managed dialog 2 opens after dialog 3 is
 * removed.
 */
package lanlabex.psalms.app;

final class Audio335417ShowInfoRunnable implements Runnable
{
    //-------------------------------------------------------------------------------------
	Audio335417 mm_activity;
	AudioItem mm_item;
	
    //-------------------------------------------------------------------------------------
	Audio335417ShowInfoRunnable (Audio335417 activity, AudioItem item)
	{
		mm_activity = activity;
		mm_item = item;
	}

    //-------------------------------------------------------------------------------------
	@Override
	public final void run ()
	{
		// Old info is cleared first and the text refreshed only after all fields are set, so
		// dialog 2 shows this item's values; showingTrackInfo is set before the dialog opens.
		mm_activity.removeDialog        (3);
		mm_activity.clearTrackInfo() ;
		mm_activity.updateTrackInfoButtons();
		mm_activity.trackInfoTitle       = mm_item.title;
		mm_activity.trackInfoArtist      = "";
		mm_activity.trackInfoAlbum       = "";
		mm_activity.trackInfoYear        = "";
		mm_activity.trackInfoShoutcast   = "";
		mm_activity.trackInfoDescription = mm_item.description;
		mm_activity.updateTrackInfoText();
		mm_activity.showingTrackInfo     = true;
		mm_activity.showDialog           (2);
	}
}

/*
 * Receives stream-info download callbacks for one item. Status reports may record their source on
 * the activity, and finished metadata is handed with the item to the activity's showTrackInfo.
 */
package lanlabex.psalms.app;

final class Audio335417StreamInfoCallback implements StreamInfoTask.DownloadCallback
{
    //-------------------------------------------------------------------------------------
	Audio335417 mm_activity;
	AudioItem mm_item;
	
    //-------------------------------------------------------------------------------------
	Audio335417StreamInfoCallback (Audio335417 activity, AudioItem item)
	{
		mm_activity = activity;
		mm_item     = item;
	}

    //-------------------------------------------------------------------------------------
	@Override
	public final void onStatus (String source, int result)
	{
		// only results -3 and -1 remember the source
		if (result == -3        || 
			result == -1  )
				mm_activity.lastTrackInfoSource = source;
	}

    //-------------------------------------------------------------------------------------
	@Override
	public final void onDownloaded (TrackMetadata track_metadata)
	{
		// The item captured at construction travels with the metadata, so the display names the
		// track this request was made for.
		mm_activity.showTrackInfo (mm_item, track_metadata);
	}
}

/*
 * Removes managed dialog 3 from the stored activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335417ErrorRunnable implements Runnable
{
    //-------------------------------------------------------------------------------------
	Audio335417 mm_activity;
	
    //-------------------------------------------------------------------------------------
	Audio335417ErrorRunnable (Audio335417 activity)
	{
		// run dereferences this activity, so it must not be null.
		mm_activity = activity;
	}

    //-------------------------------------------------------------------------------------
	@Override
	public final void run ()
	{
		mm_activity.removeDialog (3);
		Toast.makeText(mm_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

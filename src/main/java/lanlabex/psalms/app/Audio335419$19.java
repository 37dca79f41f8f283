/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335419$19 implements Runnable {
	final Audio335419 activity;

	Audio335419$19(Audio335419 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

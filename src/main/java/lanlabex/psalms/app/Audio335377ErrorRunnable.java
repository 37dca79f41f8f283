package lanlabex.psalms.app;

import android.widget.Toast;

/**
 * Runnable responsible for showing an error message if there was some problem in finding or
 * downloading a track
 */
final class Audio335377ErrorRunnable implements Runnable {

	Audio335377ErrorRunnable(Audio335377 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3, which the success paths also remove, before the failure toast.
		activity.removeDialog(3);
		Toast.makeText(
			activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}

	final Audio335377 activity;
}

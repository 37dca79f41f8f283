/*
 * Runs when Audio335416 cannot fetch track info: it removes dialog 3 and shows a long toast with
 * the failure message.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335416TrackInfoErrorRunnable implements Runnable {
	final Audio335416 audio;
	Audio335416TrackInfoErrorRunnable(Audio335416 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}

/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast with the
 * failure message.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335415TrackInfoErrorRunnable implements Runnable {
	final Audio335415 audio;
	Audio335415TrackInfoErrorRunnable(Audio335415 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}

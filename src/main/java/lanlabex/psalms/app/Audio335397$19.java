/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335397$19 implements Runnable {

	final Audio335397	this$0;

	Audio335397$19(final Audio335397 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335414$19 implements Runnable {

    private final Audio335414 owner;

    Audio335414$19(Audio335414 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335406$19 implements Runnable {
    final Audio335406 owner;

    Audio335406$19(Audio335406 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

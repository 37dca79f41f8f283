/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335404$19 implements Runnable {
    final Audio335404 owner;

    Audio335404$19(Audio335404 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

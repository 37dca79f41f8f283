/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335420$19 implements Runnable {
    final /* synthetic */ Audio335420 this$0;

    Audio335420$19(Audio335420 audio335420) {
        this.this$0 = audio335420;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

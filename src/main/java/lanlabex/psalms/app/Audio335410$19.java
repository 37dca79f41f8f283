/*
 * Removes dialog 3 from the owning Audio335410 and shows the unable_to_get_track_info string as a
 * toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335410$19 implements Runnable {
    final Audio335410 this$0;

    Audio335410$19(Audio335410 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

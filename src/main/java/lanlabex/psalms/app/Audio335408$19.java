/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335408$19 implements Runnable {
    final Audio335408 this$0;

    Audio335408$19(Audio335408 audio335408) {
        this.this$0 = audio335408;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

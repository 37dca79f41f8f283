/*
 * Removes the enclosing Audio335400's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335400$19 implements Runnable {
    final Audio335400 this$0;
    
    Audio335400$19(Audio335400 audio335400) {
        this.this$0 = audio335400;
    }
    
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335421$19 implements Runnable {
    final Audio335421 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio335421$19(Audio335421 audio_) {
        audio = audio_;
    }
}

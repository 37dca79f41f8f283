/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335374$19 implements Runnable {
    final Audio335374 audio;

    Audio335374$19(Audio335374 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

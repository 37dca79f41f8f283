/*
 * Removes dialog id 3 and shows the unable_to_get_track_info message as a Toast, where duration 1
 * is Toast.LENGTH_LONG.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335384$19 implements Runnable {
    final Audio335384 audio;
    
    Audio335384$19(Audio335384 audio) {
        this.audio = audio;
    }
    
    @Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

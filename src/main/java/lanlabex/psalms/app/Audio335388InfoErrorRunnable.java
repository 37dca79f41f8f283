/*
 * Runs against Audio335388 when track info cannot be fetched, closing dialog 3 and then showing a
 * long toast with the unable_to_get_track_info message.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335388InfoErrorRunnable implements Runnable {
    final Audio335388 audio;


    Audio335388InfoErrorRunnable(Audio335388 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

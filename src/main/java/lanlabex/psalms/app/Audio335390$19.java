/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335390$19 implements Runnable 
{

    Audio335390$19(Audio335390 audio)
    {
    	this.audio = audio;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }

    final Audio335390 audio;
}

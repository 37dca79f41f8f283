/*
 * Removes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335380$19 implements Runnable
{
    final Audio335380 this$0;

    Audio335380$19(Audio335380 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

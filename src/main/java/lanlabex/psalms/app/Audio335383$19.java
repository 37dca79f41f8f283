/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335383$19
  implements Runnable
{
  final Audio335383 audio;

  Audio335383$19(Audio335383 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335382$19
  implements Runnable
{
  final Audio335382 audio;

  Audio335382$19(Audio335382 audio)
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

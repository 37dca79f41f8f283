/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335393$19
  implements Runnable
{
  final Audio335393 this$0;

  Audio335393$19(Audio335393 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package lanlabex.psalms.app;

import android.widget.Toast;

final class Audio335402$19 implements Runnable {
  final Audio335402 owner;

  Audio335402$19(Audio335402 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

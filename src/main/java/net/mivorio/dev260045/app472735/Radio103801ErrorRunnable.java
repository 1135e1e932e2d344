/*
 * When run, closes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103801ErrorRunnable implements Runnable {
  final Radio103801 owner;

  Radio103801ErrorRunnable(Radio103801 radio103801) {
    owner = radio103801;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}

/*
 * Runnable that closes dialog 3 on owner and shows a long toast saying track info is unavailable,
 * leaving every track info field untouched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103806ErrorRunnable
  implements Runnable
{
  final Radio103806 owner;

  Radio103806ErrorRunnable(Radio103806 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103806$18
  implements Runnable
{
  final Radio103806 this$0;

  Radio103806$18(Radio103806 paramRadio103806)
  {
    this.this$0 = paramRadio103806;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

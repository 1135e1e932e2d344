package net.mivorio.dev260045.app472735;

import android.widget.Toast;

/** 
 * Runnable to display the "unable to get track info" message.
 */
final class Radio103831ErrorRunnable implements Runnable {
   final Radio103831 radio;

   Radio103831ErrorRunnable(Radio103831 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed first, then a long toast reports the failure.
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

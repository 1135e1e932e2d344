/*
 * Runnable that removes dialog 3 on the radio activity and shows a long toast saying track info
 * couldn't be fetched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio157045UnableToGetInfoRunnable implements Runnable {
  final Radio157045 radio;

  Radio157045UnableToGetInfoRunnable(Radio157045 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

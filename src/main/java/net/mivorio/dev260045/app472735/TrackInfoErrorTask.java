/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

/**
 * Remove dialog, show toast.
 */
final class TrackInfoErrorTask implements Runnable {

  private final Radio225607 radio;

  TrackInfoErrorTask(final Radio225607 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

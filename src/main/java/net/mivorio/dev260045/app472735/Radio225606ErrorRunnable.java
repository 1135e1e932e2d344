/*
 * Reports a failed track-info lookup on the given activity: the pending dialog is removed and the
 * user is told the info could not be fetched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Radio225606ErrorRunnable implements Runnable {
    final Radio225606 radio;

    Radio225606ErrorRunnable(Radio225606 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

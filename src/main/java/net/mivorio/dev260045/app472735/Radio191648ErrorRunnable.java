package net.mivorio.dev260045.app472735;

import android.widget.Toast;

/**
 * Runnable called if there's an error getting track info.
 */
final class Radio191648ErrorRunnable implements Runnable {
    final Radio191648 radio;

     Radio191648ErrorRunnable(Radio191648 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on failure as on success, so it closes however the request ends.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the Radio225605 owner, then shows a long toast saying the track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio225605ErrorRunnable implements Runnable {

    Radio225605ErrorRunnable(Radio225605 owner) {
        this.owner = owner;
    }

    public void run() {
		owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Radio225605 owner;
}

package net.mivorio.dev260045.app472735;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user.
 */
final class Radio103886ErrorRunnable implements Runnable {
    final Radio103886 outer;

    Radio103886ErrorRunnable(Radio103886 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable for a failed track info lookup, holding only the activity whose dialog it closes.
 */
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
        // Removed rather than dismissed, so the next showDialog(3) creates a new dialog.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes managed dialog 3 from the activity, then shows the unable_to_get_track_info message as a
 * long toast.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103851ErrorRunnable implements Runnable {
    final Radio103851 outer;

    Radio103851ErrorRunnable(Radio103851 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * When run, removes dialog 3 from the outer Radio103856 and then shows the
 * unable-to-get-track-info string as a long Toast on that activity.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

// Reports that track info could not be fetched
final class Radio103856ErrorRunnable implements Runnable {
    final Radio103856 outer;

    Radio103856ErrorRunnable(Radio103856 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}

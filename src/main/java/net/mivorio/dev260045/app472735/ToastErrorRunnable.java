/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	
	final Radio103867 outer;

    ToastErrorRunnable(Radio103867 radio103867)
    {
        outer = radio103867;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103811ErrorRunnable implements Runnable {
    final Radio103811 owner;
    
    Radio103811ErrorRunnable(final Radio103811 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

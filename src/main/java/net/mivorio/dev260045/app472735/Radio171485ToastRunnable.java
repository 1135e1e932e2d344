/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio171485ToastRunnable implements Runnable {
	
	final Radio171485 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio171485ToastRunnable(Radio171485 owner) {
		this.owner = owner;
	}

}

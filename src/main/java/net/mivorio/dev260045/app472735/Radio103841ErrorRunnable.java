/*
 * Removes dialog 3 and shows a long toast that the track info could not be obtained.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103841ErrorRunnable implements Runnable {
	final Radio103841 radio;

	Radio103841ErrorRunnable(Radio103841 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes dialog id 3 from the given Radio103881 activity and shows a long toast
 * that track info could not be fetched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103881ErrorRunnable implements Runnable {
	final Radio103881 radio;

	Radio103881ErrorRunnable(Radio103881 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}

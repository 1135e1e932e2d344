package net.mivorio.dev260045.app472735;

import android.widget.Toast;

/**
 * Only dismisses dialog 3 and shows a toast. The track fields and showingTrackInfo are left
 * unchanged.
 */
final class Radio103846ErrorRunnable
		implements Runnable {
	final Radio103846 radio;

	Radio103846ErrorRunnable(Radio103846 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Remove the 'Please wait' dialog.
		radio.removeDialog(3);

		// Inform the user that track information is not available.
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

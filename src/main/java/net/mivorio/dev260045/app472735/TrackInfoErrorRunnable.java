/*
 * Closes dialog 3 and shows a long toast, using the radio as context, saying the track info was
 * unavailable.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio103876 radio;
	
	TrackInfoErrorRunnable(final Radio103876 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

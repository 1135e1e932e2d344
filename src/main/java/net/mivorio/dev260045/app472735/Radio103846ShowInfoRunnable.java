package net.mivorio.dev260045.app472735;

/**
 * This is the no-track-info path. It fills the same fields as Radio103846TrackInfoListener with blanks, so
 * dialog 2 shows only the item's title and description.
 */
final class Radio103846ShowInfoRunnable
		implements Runnable {
	final Radio103846 radio;
	final AudioItem item;

	Radio103846ShowInfoRunnable(Radio103846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the 'Please wait' dialog.
		radio.removeDialog(3);

		// Stop the progress updates of the 'Please wait' dialog.
		radio.clearTrackInfoTask();

		// Use the title from the AudioItem.
		radio.trackInfoTitle = item.title;

		// No track info: leave artist, album and year blank.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		// Leave shoutcast information blank.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		// Indicate that we're showing track information.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

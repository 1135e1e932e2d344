package net.mivorio.dev260045.app472735;

/**
 * Shows track info with only the item's title and description; every other field is blank.
 */
final class Radio103841ShowInfoRunnable implements Runnable {
	final Radio103841 radio;
	final AudioItem item;
	Radio103841ShowInfoRunnable(Radio103841 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Ensure state is ready to show track info
		radio.setInTrackInfoState();
		// Set track info field member variables
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reconfigure the state
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// And display!
		radio.showDialog(2);
	}
}

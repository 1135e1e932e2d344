package net.mivorio.dev260045.app472735;

/**
 * Fills the track info fields from the item and the looked-up info, then shows dialog 2 in place
 * of dialog 3.
 */
final class Radio103841TrackInfoListener implements TrackInfoListener {
	final Radio103841 radio;
	final AudioItem item;

	Radio103841TrackInfoListener(Radio103841 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		// Ensure state is ready to show track info
		radio.setInTrackInfoState();
		// Set track info field member variables
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank.
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reconfigure the state
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// And display!
		radio.showDialog(2);
	}
}

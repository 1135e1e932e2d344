package net.mivorio.dev260045.app472735;

final class Radio103846TrackInfoListener
		implements TrackInfoListener {
	final Radio103846 radio;
	final AudioItem item;

	Radio103846TrackInfoListener(Radio103846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Every field is assigned on both branches, so nothing from a previously shown track remains.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the 'Please wait' dialog.
		radio.removeDialog(3);

		// Stop the progress updates of the 'Please wait' dialog.
		radio.clearTrackInfoTask();

		// Use the title from the AudioItem.
		radio.trackInfoTitle = item.title;

		// A null trackInfo is allowed and gives blank artist, album and year instead of an
		// exception.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// No track info: leave artist, album and year blank.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Leave shoutcast information blank.
		radio.trackInfoShoutcast = "";
		// The description always comes from the AudioItem, never from trackInfo.
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		// Indicate that we're showing track information.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

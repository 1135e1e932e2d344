/*
 * Listener for a finished track info lookup that replaces dialog 3 with dialog 2 and fills the
 * activity's fields from the result and the captured item.
 */
package net.mivorio.dev260045.app472735;

final class Radio103881TrackInfoListener implements TrackInfoListener {
	final Radio103881 radio;
	final AudioItem item;

	Radio103881TrackInfoListener(Radio103881 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeOpenTrackInfoViewCallbacks();
		// A null result blanks artist, album and year, so an earlier item's values never carry
		// over.
		if (trackInfo != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist =  "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoTextViewText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}

/*
 * Built with the radio and one audio item. When the track info arrives, it takes the title and
 * description from the item and the artist, album and year from the result, then clears the
 * Shoutcast field and the scroll position.
 */
package net.mivorio.dev260045.app472735;

/**
 * Fills the track info fields after prepareTrackInfo and resets the dialog's scroll, then swaps
 * dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Radio103876 radio;
	final AudioItem item;
	
	TrackInfoCallback(final Radio103876 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {					
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}

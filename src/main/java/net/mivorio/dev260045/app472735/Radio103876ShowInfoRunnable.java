/*
 * Runnable that closes dialog 3 and opens dialog 2 with the captured item's title and description
 * only.
 */
package net.mivorio.dev260045.app472735;

/**
 * Like TrackInfoCallback, but artist, album and year are always blank.
 */
final class Radio103876ShowInfoRunnable implements Runnable {
	final Radio103876 radio;
	final AudioItem item;
	
	Radio103876ShowInfoRunnable(final Radio103876 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;					
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		// Called last, so dialog 2 is shown only after every field and the flag hold this item's
		// values.
		radio.showDialog(2);
	}
}

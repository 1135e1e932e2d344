package net.mivorio.dev260045.app472735;

/**
 * Like TrackInfoCallback, but artist, album and year are always blank and refreshTrackInfo runs
 * before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio103876 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio103876 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		
		radio.prepareTrackInfo();
		radio.refreshTrackInfo();
		radio.trackInfoTitle = item.title;					
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}

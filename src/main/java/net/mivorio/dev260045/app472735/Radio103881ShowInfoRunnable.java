/*
 * Runnable that opens a Radio103881 activity's dialog 2 using only the stored AudioItem. It first
 * removes dialog 3 and pending view callbacks, then copies title and description and clears
 * artist, album, year and the shoutcast field to empty strings.
 */
package net.mivorio.dev260045.app472735;

final class Radio103881ShowInfoRunnable implements Runnable {
	final Radio103881 radio;
	final AudioItem item;

	Radio103881ShowInfoRunnable(Radio103881 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeOpenTrackInfoViewCallbacks();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist =  "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoTextViewText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

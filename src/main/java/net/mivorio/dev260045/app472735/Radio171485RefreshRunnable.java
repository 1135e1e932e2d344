/*
 * Runnable that shows the owner's track info dialog from the AudioItem alone, with artist, album,
 * year and shoutcast left blank.
 */
package net.mivorio.dev260045.app472735;

final class Radio171485RefreshRunnable implements Runnable {
	
	final Radio171485 owner;
	final AudioItem item;
	
	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.releaseTrackInfoTask();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";	
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The fields are set first so buildTrackInfoDialog builds the dialog from them before
		// dialog 2 is shown.
		owner.buildTrackInfoDialog();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
	
	Radio171485RefreshRunnable(Radio171485 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}

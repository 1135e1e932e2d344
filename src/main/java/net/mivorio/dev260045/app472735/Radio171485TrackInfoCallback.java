/*
 * Receives looked-up TrackInfo for one AudioItem and shows it in the owner's track info dialog,
 * taking title and description from the item and artist, album and year from the info.
 */
package net.mivorio.dev260045.app472735;

final class Radio171485TrackInfoCallback implements TrackInfoListener {

	final Radio171485 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog(3);

		owner.releaseTrackInfoTask();

		owner.trackInfoTitle = item.title;

		// A null result leaves artist, album and year blank, so the dialog still shows with just
		// the item's title and description.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;


		// The fields are filled before buildTrackInfoDialog so the dialog is built from them
		// before dialog 2 is shown.
		owner.buildTrackInfoDialog();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
	
	Radio171485TrackInfoCallback(Radio171485 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}

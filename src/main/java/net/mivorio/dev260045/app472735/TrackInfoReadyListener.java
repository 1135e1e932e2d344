/*
 * Handles a track-info lookup result for one AudioItem by clearing dialog 3 and the progress
 * indicator, filling the owner's track-info fields and opening dialog 2. Title and description
 * always come from the item, not from the result.
 */
package net.mivorio.dev260045.app472735;

final class TrackInfoReadyListener implements TrackInfoListener {

    TrackInfoReadyListener(Radio225605 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

    final AudioItem item;
    final Radio225605 owner;
}

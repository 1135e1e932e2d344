/*
 * Applies a track lookup result for one AudioItem to the owner and shows dialog 2: dialog 3 goes,
 * trackInfoTask and trackInfoItem are cleared, fields are set from the item and the result, and
 * the scroll offset starts at 0.
 */
package net.mivorio.dev260045.app472735;

final class Radio103811TrackInfoListener implements TrackInfoListener {
    final Radio103811 owner;
    final AudioItem item;
    
    Radio103811TrackInfoListener(final Radio103811 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With a null result artist, album and year are blanked, so dialog 2 shows just title and
        // description, the same as Radio103811ShowInfoRunnable.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

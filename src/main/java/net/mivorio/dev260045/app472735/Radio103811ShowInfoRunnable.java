package net.mivorio.dev260045.app472735;

final class Radio103811ShowInfoRunnable implements Runnable {
    final Radio103811 owner;
    final AudioItem item;
    
    Radio103811ShowInfoRunnable(final Radio103811 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same display as a failed lookup in Radio103811TrackInfoListener: only title and description are filled
        // in, and the other fields are blanked so no earlier values remain.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

package net.mivorio.dev260045.app472735;

/**
 * Fills the track info fields, then shows dialog 2 in place of dialog 3.
 */
final class Radio103886$16 implements TrackInfoListener {
    final Radio103886 outer;
    final AudioItem val$audioItem;

    Radio103886$16(Radio103886 activity, AudioItem audioItem) {
        this.outer = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.val$audioItem.title;
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // All fields are set before this call so the dialog reads the new values.
        this.outer.showDialog(2);
    }
}

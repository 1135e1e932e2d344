/*
 * Listener that copies a TrackInfo result into a Radio103886 activity's track-info fields and
 * opens dialog 2, after removing dialog 3 and calling clearTrackInfoTask. Title and description
 * always come from the stored AudioItem, and the shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app472735;

final class Radio103886TrackInfoListener implements TrackInfoListener {
    final Radio103886 outer;
    final AudioItem audioItem;

    Radio103886TrackInfoListener(Radio103886 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result is not treated as an error here: artist, album and year become empty
        // strings and the dialog still opens.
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
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

/*
 * Runnable that opens a Radio103886 activity's dialog 2 with track info built only from the stored
 * AudioItem. It removes dialog 3 and calls clearTrackInfoTask first, then copies title and
 * description, sets the other four fields to empty strings and resets the scroll.
 */
package net.mivorio.dev260045.app472735;

final class Radio103886ShowInfoRunnable implements Runnable {
    final Radio103886 outer;
    final AudioItem audioItem;

    Radio103886ShowInfoRunnable(Radio103886 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

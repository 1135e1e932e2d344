/*
 * Fills Radio191648's track info fields from the AudioItem alone, without tags or stream stats,
 * then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app472735;

/**
 * Runnable that shows the track info dialog with only the item's
 * title and description.
 */
final class Radio191648ShowInfoRunnable implements Runnable {
    final Radio191648 radio;
    final AudioItem item;

     Radio191648ShowInfoRunnable(Radio191648 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        // Each unused field is set to blank, because otherwise it would keep whatever value an
        // earlier track left in it.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

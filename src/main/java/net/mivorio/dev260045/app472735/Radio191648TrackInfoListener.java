/*
 * Takes the tags read for an AudioItem and puts them, with the item's title and description, into
 * Radio191648's track info fields. It then refreshes the views and replaces dialog 3 with dialog
 * 2.
 */
package net.mivorio.dev260045.app472735;

/**
 * Listener that fills the track info dialog with the received track info.
 */
final class Radio191648TrackInfoListener implements TrackInfoListener {
    final Radio191648 radio;
    final AudioItem item;

     Radio191648TrackInfoListener(Radio191648 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo means the tags could not be read; the dialog still appears, with
        // artist, album and year blank.
        if (trackInfo != null) {
            // Any of these tags may itself be null when the file lacks it; it is copied as it is.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Tags carry no stream stats, so this field is cleared on both paths.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

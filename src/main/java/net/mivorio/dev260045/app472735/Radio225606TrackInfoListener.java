/*
 * Fills the activity's track-info fields from a lookup result for one item and shows dialog 2. The
 * title and description always come from the item. Artist, album and year come from the result, or
 * are blanked when the result is null, so the dialog still opens. Dialog 3 is removed and the
 * pending request is cleared first.
 */
package net.mivorio.dev260045.app472735;

final class Radio225606TrackInfoListener implements TrackInfoListener {
    final Radio225606 radio;
    final AudioItem item;

    Radio225606TrackInfoListener(Radio225606 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.trackInfoTitle = this.item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }
}

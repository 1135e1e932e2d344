/*
 * Listener that fills a Radio103862 activity's track-info fields from a TrackInfo result and the
 * AudioItem it was built with. It then refreshes the view, marks the info as showing and opens
 * dialog 2, after removing dialog 3 and cancelling the load.
 */
package net.mivorio.dev260045.app472735;

final class Radio103862TrackInfoListener implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(final TrackInfo p1) {
        radio.removeDialog(3);
        radio.cancelTrackInfoLoad();

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year; title and
        // description always come from the item.
        if (p1 != null) {
            radio.trackInfoArtist = p1.artist;
            radio.trackInfoAlbum = p1.album;
            radio.trackInfoYear = p1.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

    Radio103862TrackInfoListener(Radio103862 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio103862 radio;
    final AudioItem item;
}

/*
 * Shows track info using only the item itself. Title and description come from the item, while
 * artist, album, year and the shoutcast field are blanked so no values from an earlier lookup
 * remain; then dialog 2 opens, scrolled to the top.
 */
package net.mivorio.dev260045.app472735;

final class Radio225606ShowInfoRunnable implements Runnable {
    final Radio225606 radio;
    final AudioItem item;

    Radio225606ShowInfoRunnable(Radio225606 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }
}

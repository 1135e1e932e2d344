package net.mivorio.dev260045.app472735;

/**
 * Runnable to display the track info with only the item's title and description.
 */
final class Radio103831ShowInfoRunnable implements Runnable {
   final Radio103831 radio;
   final AudioItem item;

   Radio103831ShowInfoRunnable(Radio103831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This matches the null-info case of the track info callback.
      this.radio.removeDialog(3);
      this.radio.gettingTrackItem = null;
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}

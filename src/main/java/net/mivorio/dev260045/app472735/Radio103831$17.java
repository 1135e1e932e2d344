package net.mivorio.dev260045.app472735;

/**
 * Runnable to display the track info with only the item's title and description.
 */
final class Radio103831$17 implements Runnable {
   final Radio103831 radio;
   final AudioItem item;

   Radio103831$17(Radio103831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This matches the null-info case of the track info callback, except that access$5500 runs
      // before the fields are set.
      this.radio.removeDialog(3);
      Radio103831.access$5300(this.radio);
      Radio103831.access$5500(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio103831.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}

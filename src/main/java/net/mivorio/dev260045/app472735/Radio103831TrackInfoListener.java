/*
 * Applies a track lookup result for one AudioItem to the radio and shows dialog 2, after removing
 * dialog 3 and clearing gettingTrackItem and trackInfoTask; the scroll offset restarts at 0.
 */
package net.mivorio.dev260045.app472735;

/**
 * Track info callback.
 */
final class Radio103831TrackInfoListener implements TrackInfoListener {
   final Radio103831 radio;
   final AudioItem item;

   Radio103831TrackInfoListener(Radio103831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.gettingTrackItem = null;
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year rather than keeping values from an earlier
      // lookup.
      if (info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}

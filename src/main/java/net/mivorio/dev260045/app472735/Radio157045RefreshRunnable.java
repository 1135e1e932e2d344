/*
 * Runnable that fills the radio screen's track-info fields from an AudioItem alone, redraws them
 * and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app472735;

final class Radio157045RefreshRunnable implements Runnable {
  final Radio157045 radio;
  final AudioItem item;

  Radio157045RefreshRunnable(Radio157045 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows only the item's own title and description and blanks the rest.
    radio.removeDialog(3);
    radio.hideTrackInfoProgress();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The views are refreshed from the fields just assigned, so those assignments must come first.
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

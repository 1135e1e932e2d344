/*
 * Closes dialog 3 and ends the track info request. It then resets the info fields to the item's
 * title and description, blanks the artist, album, year and Shoutcast fields, scrolls to the top
 * and shows dialog 2.
 */
package net.mivorio.dev260045.app472735;

/**
 * Remove dialog, reset track data.
 */
final class ResetTrackInfoTask implements Runnable {

  private final Radio225607 radio;
  private final AudioItem item;

  ResetTrackInfoTask(final Radio225607 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void run() {
    radio.removeDialog(3);
    radio.finishTrackInfoRequest();
    radio.infoTitle = item.title;
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoYear = "";
    radio.infoShoutcast = "";
    radio.infoDescription = item.description;
    radio.infoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

/*
 * Puts an AudioItem's title and description and the tags read for it into Radio225607's info
 * fields, then replaces dialog 3 with dialog 2. It also resets the scroll offset.
 */
package net.mivorio.dev260045.app472735;

final class Radio225607TrackInfoListener implements TrackInfoListener {
  private final Radio225607 radio;
  private final AudioItem item;

  Radio225607TrackInfoListener(final Radio225607 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.finishTrackInfoRequest();
    radio.infoTitle = item.title;
    // A null result still shows dialog 2, with artist, album and year left blank.
    if (trackInfo != null) {
      // A tag missing from the file arrives as null and is copied unchanged.
      radio.infoArtist = trackInfo.artist;
      radio.infoAlbum = trackInfo.album;
      radio.infoYear = trackInfo.year;
    } else {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
    }
    radio.infoShoutcast = "";
    radio.infoDescription = item.description;
    // Reset to 0 so that a scroll offset left by an earlier track does not carry over to this one.
    radio.infoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

package net.mivorio.dev260045.app472735;

/**
 * Listener that shows looked-up TrackInfo for an AudioItem in the radio's track-info dialog. It
 * combines the item's title and description with the result's artist, album and year, then swaps
 * dialog 3 for dialog 2.
 */
final class Radio157045TrackInfoListener implements TrackInfoListener {
  final Radio157045 radio;
  final AudioItem item;

  Radio157045TrackInfoListener(Radio157045 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.hideTrackInfoProgress();
    radio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead, so the dialog still opens with the
    // item's own text.
    if(trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

package net.mivorio.dev260045.app472735;

final class TrackInfoCallback implements TrackInfoListener {
  private final Radio225607 radio;
  private final AudioItem item;

  TrackInfoCallback(final Radio225607 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.finishTrackInfoRequest();
    radio.trackTitle = item.title;
    // A null result still shows dialog 2, with artist, album and genre left blank.
    if (trackInfo != null) {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackGenre = trackInfo.genre;
    } else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackGenre = "";
    }
    radio.trackComment = "";
    radio.trackDescription = item.description;
    // Runs only after every field is set, and showingTrackInfo is set before updateTrackInfoState.
    radio.updateTrackInfoText();
    radio.showingTrackInfo = true;
    radio.updateTrackInfoState();
    radio.showDialog(2);
  }
}

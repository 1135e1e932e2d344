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
    // Unlike TrackInfoCallback, updateTrackInfoState runs here before the fields change and before
    // showingTrackInfo is set.
    radio.updateTrackInfoState();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackGenre = "";
    radio.trackComment = "";
    radio.trackDescription = item.description;
    radio.updateTrackInfoText();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

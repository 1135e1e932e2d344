package net.mivorio.dev260045.app472735;

/**
 * Callback for a stream-info lookup on an AudioItem. Stats go to the radio's showTrackInfo, and an
 * error message is kept in lastBadHtml.
 */
final class Radio157045StreamInfoCallback implements StreamInfoTask.Callback {
  final Radio157045 radio;
  final AudioItem item;

  Radio157045StreamInfoCallback(Radio157045 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamStats(StreamStats streamstats) {
    radio.showTrackInfo(item, streamstats);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 reach the assignment; any other code returns without touching
    // lastBadHtml.
    switch(i) {
      case -3:
        break;
      case -1:
        break;
      default:
        return;
    }
    radio.lastBadHtml = s;
  }
}

package net.mivorio.dev260045.app472735;

/**
 * Forwards a stream-info lookup for one audio item to its Radio103801 owner.
 */
final class Radio103801StreamCallback implements StreamInfoTask.Callback {
  final Radio103801 owner;
  final AudioItem item;

  Radio103801StreamCallback(Radio103801 radio103801, AudioItem ai) {
    owner = radio103801;
    item = ai;
  }

  @Override
  public final void onError(String html, int resultCode) {
    switch(resultCode) {
    // Only result codes -3 and -1 keep the returned html in lastBadHtmlPage.
    case -3:
    case -1:
      owner.lastBadHtmlPage = html;
      break;
    default:
      // Other result codes are ignored
    }
  }

  @Override
  public final void onStreamStats(StreamStats stats) {
    Radio103801 radio103801 = owner;
    AudioItem audioitem = item;
    // The item captured at construction is passed along, not any newer selection.
    radio103801.showTrackInfo(audioitem, stats);
  }

}

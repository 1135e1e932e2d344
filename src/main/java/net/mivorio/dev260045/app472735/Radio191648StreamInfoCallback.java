package net.mivorio.dev260045.app472735;

/**
 * Callback for StreamInfoTask: keeps the HTML of failed requests and
 * passes received stream stats on to Radio191648.showTrackInfo.
 */
final class Radio191648StreamInfoCallback
      implements StreamInfoTask.Callback {
    final Radio191648 radio;
    final AudioItem item;

     Radio191648StreamInfoCallback(Radio191648 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int waitTimeSecs) {
        // Any other waitTimeSecs leaves lastBadHtml unchanged, so it keeps the HTML of the most
        // recent -3 or -1 response.
        if (waitTimeSecs == -3 || waitTimeSecs == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }
}

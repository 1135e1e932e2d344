/*
 * Receives the outcome of a stream-info request for one item: stream stats go to the activity's
 * showTrackInfo for that item, and some error codes keep the returned HTML on the activity.
 */
package net.mivorio.dev260045.app472735;

final class Radio225606StreamCallback implements StreamInfoTask.Callback {
    final Radio225606 radio;
    final AudioItem item;

    Radio225606StreamCallback(Radio225606 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 store the html in lastBad7Html; every other code changes nothing.
        switch (code) {
            case -3:
            case -1:
                this.radio.lastBad7Html = html;
            default:
        }
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }
}

/*
 * Callback for a stream-info fetch about one item. Stats go to the activity's showTrackInfo
 * together with that item, and some errors record the station URL.
 */
package net.mivorio.dev260045.app472735;

final class Radio103851StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio103851 outer;

    final AudioItem item;

    Radio103851StreamInfoCallback(Radio103851 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String stationUrl, int errorCode) {
        // Only codes -3 and -1 store the URL in lastBadHtml. Any other code is ignored, and
        // nothing else reacts to the error here.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = stationUrl;
                break;
        }
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        outer.showTrackInfo(item, stats);
    }
}

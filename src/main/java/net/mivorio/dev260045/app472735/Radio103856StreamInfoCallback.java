/*
 * Forwards one audio item's stream-info results to the outer activity: stats go to its
 * updateStreamStats, and some error texts are kept in its streamInfo field.
 */
package net.mivorio.dev260045.app472735;

// Receives stream info and stats for the given audio item
final class Radio103856StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio103856 outer;
    final AudioItem item;

    Radio103856StreamInfoCallback(Radio103856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String info, int infoType) {
        // Only types -3 and -1 store the text, and each store overwrites the previous one. Any
        // other type is dropped.
        switch (infoType) {
            case -3:
                // fall through
            case -1:
                outer.streamInfo = info;
                break;
        }
    }


    @Override
    public final void onStreamStats(StreamStats stats) {
        outer.updateStreamStats(item, stats);
    }

}

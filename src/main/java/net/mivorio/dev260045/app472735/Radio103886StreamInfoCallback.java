/*
 * Callback that holds one Radio103886 activity and one AudioItem. Stream stats are handed to
 * showTrackInfo together with that item. Error codes -3 and -1 store the given string in
 * lastBadHtml, and any other code is ignored.
 */
package net.mivorio.dev260045.app472735;

final class Radio103886StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio103886 outer;
    final AudioItem audioItem;

    Radio103886StreamInfoCallback(Radio103886 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamStats(StreamStats result) {
        this.outer.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = badHtml;
        }
    }
}

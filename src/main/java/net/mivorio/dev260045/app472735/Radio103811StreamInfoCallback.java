/*
 * Sends stream statistics for its item to the owner's showTrackInfo, and stores the passed text on
 * two error codes.
 */
package net.mivorio.dev260045.app472735;

final class Radio103811StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio103811 owner;
    final AudioItem item;
    
    Radio103811StreamInfoCallback(final Radio103811 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onStreamStats(final StreamStats streamStats) {
        this.owner.showTrackInfo(this.item, streamStats);
    }
}

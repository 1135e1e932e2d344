package net.mivorio.dev260045.app472735;

final class Radio103811$15 implements StreamInfoTask.Callback {
    final net.mivorio.dev260045.app472735.Radio103811 this$0;
    final AudioItem item;
    
    Radio103811$15(final net.mivorio.dev260045.app472735.Radio103811 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only result codes -3 and -1 record the HTML; other codes leave the previous lastBadHtml
        // in place.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onStreamStats(final StreamStats streamStats) {
        // Passes the stream statistics, together with the item captured when the callback was
        // made, to Radio103811.
        this.this$0.showTrackInfo(this.item, streamStats);
    }
}

package net.mivorio.dev260045.app472735;

final class Radio103811$17 implements Runnable {
    final net.mivorio.dev260045.app472735.Radio103811 this$0;
    final AudioItem item;
    
    Radio103811$17(final net.mivorio.dev260045.app472735.Radio103811 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same display as a failed lookup in Radio103811$16: only title and description are filled
        // in, and the other fields are blanked so no earlier values remain.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

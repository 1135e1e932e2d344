package net.mivorio.dev260045.app472735;

final class Radio103811$16 implements TrackInfoListener {
    final net.mivorio.dev260045.app472735.Radio103811 this$0;
    final AudioItem item;
    
    Radio103811$16(final net.mivorio.dev260045.app472735.Radio103811 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog so dialog code sees track info as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

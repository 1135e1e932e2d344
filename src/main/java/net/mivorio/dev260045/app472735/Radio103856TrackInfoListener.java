/*
 * Called with the fetched TrackInfo for one AudioItem: it closes dialog 3, takes the title from
 * the item and the artist, album and genre from the result, and uses empty strings for those three
 * when the result is null. The comment is always blanked. The item's image URL is stored, the
 * image task is started, and dialog 2 is shown with showingCurrentSong set.
 */
package net.mivorio.dev260045.app472735;

// Shows the current song dialog once track info has been fetched
final class Radio103856TrackInfoListener implements TrackInfoListener {
    final Radio103856 outer;
    final AudioItem item;

    Radio103856TrackInfoListener(Radio103856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.showCancellableButtons();
        outer.currentSongTitle = item.title;
        if (trackInfo != null) {
            outer.currentSongArtist = trackInfo.artist;
            outer.currentSongAlbum = trackInfo.album;
            outer.currentSongGenre = trackInfo.genre;
        }
        else {
            outer.currentSongArtist = "";
            outer.currentSongAlbum = "";
            outer.currentSongGenre = "";
        }
        outer.currentSongComment = "";

        outer.currentSongImageUrl = item.imageUrl;
        outer.startCurrentSongImageTask();

        outer.showingCurrentSong = true;
        outer.showDialog(2);
    }

}

/*
 * When run, closes dialog 3 and restores the cancellable buttons. It fills the outer activity's
 * current-song fields from the item alone, keeping its title and image URL and blanking the rest,
 * then starts the image task and shows dialog 2.
 */
package net.mivorio.dev260045.app472735;

// Shows the current song dialog without track info
final class Radio103856ShowInfoRunnable implements Runnable {
    final Radio103856 outer;
    final AudioItem item;

    Radio103856ShowInfoRunnable(Radio103856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.showCancellableButtons();

        outer.currentSongTitle = item.title;
        outer.currentSongArtist = "";
        outer.currentSongAlbum = "";
        outer.currentSongGenre = "";
        outer.currentSongComment = "";

        outer.currentSongImageUrl = item.imageUrl;
        outer.startCurrentSongImageTask();

        outer.showingCurrentSong = true;
        outer.showDialog(2);
    }

}

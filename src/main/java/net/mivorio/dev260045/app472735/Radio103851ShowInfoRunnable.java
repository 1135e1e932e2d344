package net.mivorio.dev260045.app472735;

final class Radio103851ShowInfoRunnable implements Runnable {
    final Radio103851 outer;

    final AudioItem item;

    Radio103851ShowInfoRunnable(Radio103851 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Shows the panel with just the item's title and description and clears the other fields.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoProgress(); // No longer needed
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

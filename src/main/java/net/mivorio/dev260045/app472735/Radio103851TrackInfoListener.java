/*
 * Fills the activity's track-info fields for one item and shows dialog 2, after removing dialog 3
 * and dismissing the progress indicator. The title and description come from the item. Artist,
 * album and year come from the fetched TrackInfo, and the shoutcast text is always blank.
 */
package net.mivorio.dev260045.app472735;

final class Radio103851TrackInfoListener implements TrackInfoListener {
    final Radio103851 outer;

    final AudioItem item;

    Radio103851TrackInfoListener(Radio103851 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissTrackInfoProgress(); // No longer needed
        outer.trackInfoTitle = item.title;
        // A null result means no metadata was found. The three metadata fields are then set to
        // empty strings rather than left holding the previous track's values.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

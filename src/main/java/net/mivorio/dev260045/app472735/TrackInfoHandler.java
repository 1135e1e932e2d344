/*
 * Listener that fills the activity's track-info fields for the held item from a lookup result,
 * then removes dialog 3 and shows dialog 2, taking the title and description from the item.
 */
package net.mivorio.dev260045.app472735;

final class TrackInfoHandler implements TrackInfoListener {
	
    final Radio103867 outer;
	final AudioItem item;

    TrackInfoHandler(Radio103867 radio103867, AudioItem audioitem)
    {
        outer = radio103867;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from a previous item stay on
        // screen.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

/*
 * Runnable that fills the activity's track-info fields from the audio item alone, blanking artist,
 * album, year and shoutcast text, resetting the scroll position, removing dialog 3 and showing
 * dialog 2.
 */
package net.mivorio.dev260045.app472735;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio103867 outer;
	final AudioItem item;

    ShowTrackInfoRunnable(Radio103867 radio103867, AudioItem audioitem)
    {
        outer = radio103867;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

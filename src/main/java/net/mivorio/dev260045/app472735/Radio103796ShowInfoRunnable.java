/*
 * Shows dialog 2 with only an item's title and description: dialog 3 is removed, the owner's
 * track-info state is reset, and artist, album, year and shoutcast are blanked so no earlier
 * values remain before the showing flag is set.
 */
package net.mivorio.dev260045.app472735;

final class Radio103796ShowInfoRunnable implements Runnable
{
	final Radio103796 radio;
	final AudioItem item;

    Radio103796ShowInfoRunnable(Radio103796 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio103796.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio103796.applyTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Turns a track lookup result for one AudioItem into dialog 2 on the owner: dialog 3 is removed,
 * the track-info state is reset, and the fields are refilled from the item and the result before
 * showingTrackInfo is set.
 */
package net.mivorio.dev260045.app472735;

final class Radio103796TrackInfoListener implements TrackInfoListener
{
	final Radio103796 radio;
	final AudioItem item;

    Radio103796TrackInfoListener(Radio103796 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio103796.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves only title and description; artist, album and year are blanked, not
        // kept from an earlier item.
        if(trackinfo != null)
        {
        	radio.trackInfoArtist = trackinfo.artist;
        	radio.trackInfoAlbum = trackinfo.album;
        	radio.trackInfoYear = trackinfo.year;
        } else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio103796.applyTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

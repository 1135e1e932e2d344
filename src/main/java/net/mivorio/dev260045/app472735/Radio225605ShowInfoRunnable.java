/*
 * When run, removes dialog 3 and the progress indicator, fills the owner's track-info fields from
 * the item's title and description with the other text fields empty, zeroes the scroll offset and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app472735;

final class Radio225605ShowInfoRunnable implements Runnable
{
	Radio225605ShowInfoRunnable (Radio225605 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    public void run()
    {
    	owner.removeDialog (3);
    	owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
        owner.showDialog (2);
    }

    final Radio225605 owner;
    final AudioItem item;
}

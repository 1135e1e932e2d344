/*
 * Runnable that swaps progress dialog 3 for info dialog 2, filling the activity's track info
 * fields from one captured item without any lookup result.
 */
package net.mivorio.dev260045.app472735;

/**
 * Shows the item's title and description with artist, album, year and shoutcast always blank.
 */
final class Radio103862ShowInfoRunnable implements Runnable
{
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoLoad();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Every field is assigned before the refresh and before showDialog(2), so the dialog opens
        // with this item's values.
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio103862ShowInfoRunnable(Radio103862 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio103862 radio;
    final AudioItem item;
}

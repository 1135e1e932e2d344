/*
 * Opens the track-info dialog for an item with no fetched details: clears the pending lookup,
 * takes title and description from the item, blanks the other fields and shows dialog 2.
 */
package net.mivorio.dev260045.app472735;

final class Radio103801ShowInfoRunnable implements Runnable {
  final Radio103801 owner;
  final AudioItem item;

  Radio103801ShowInfoRunnable(Radio103801 radio103801, AudioItem ai) {
    owner = radio103801;
    item = ai;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfoForItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}

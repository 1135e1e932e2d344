/*
 * Handles a fetched TrackInfo for one AudioItem: clears the pending lookup, fills the owner's
 * track-info fields from the result and the item, then opens dialog 2.
 */
package net.mivorio.dev260045.app472735;

final class Radio103801InfoListener implements TrackInfoListener {
  final Radio103801 owner;
  final AudioItem item;

  Radio103801InfoListener(Radio103801 radio103801, AudioItem ai) {
    owner = radio103801;
    item = ai;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfoForItem = null;
    owner.trackInfoTitle = item.title;
    if(trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    }	else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}

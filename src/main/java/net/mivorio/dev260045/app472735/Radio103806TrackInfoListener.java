/*
 * Shows a finished track lookup for one AudioItem in the owner's dialog 2: dialog 3 is removed,
 * currentTask and pendingItem are cleared, the fields are refilled from item and result, and the
 * scroll is reset to the top.
 */
package net.mivorio.dev260045.app472735;

final class Radio103806TrackInfoListener
  implements TrackInfoListener
{
  final Radio103806 owner;
  final AudioItem item;

  Radio103806TrackInfoListener(Radio103806 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.currentTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so nothing from an earlier item shows.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

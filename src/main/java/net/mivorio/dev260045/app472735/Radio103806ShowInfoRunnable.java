/*
 * Runnable that swaps dialog 3 for dialog 2, filling owner's track info fields with only the
 * item's title and description.
 */
package net.mivorio.dev260045.app472735;

final class Radio103806ShowInfoRunnable
  implements Runnable
{
  final Radio103806 owner;
  final AudioItem item;

  Radio103806ShowInfoRunnable(Radio103806 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Sets the same fields as Radio103806TrackInfoListener does on null track info.
    this.owner.removeDialog(3);
    // Both references are dropped, so owner no longer holds the task or its item.
    this.owner.currentTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset resets to 0, so the new text opens at its top.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

package net.mivorio.dev260045.app472735;

final class Radio103806$16
  implements TrackInfoListener
{
  final Radio103806 this$0;
  final AudioItem val$item;

  Radio103806$16(Radio103806 paramRadio103806, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio103806;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.currentTask = null;
    this.this$0.pendingItem = null;
    // Title and description always come from the item, whatever the listener returns.
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      // Without track info, these fields are set to empty strings so nothing from an earlier item
      // remains.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

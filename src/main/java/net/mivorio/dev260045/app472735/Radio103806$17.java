package net.mivorio.dev260045.app472735;

final class Radio103806$17
  implements Runnable
{
  final Radio103806 this$0;
  final AudioItem val$item;

  Radio103806$17(Radio103806 paramRadio103806, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio103806;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Sets the same fields as Radio103806$16 does on null track info.
    this.this$0.removeDialog(3);
    this.this$0.currentTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

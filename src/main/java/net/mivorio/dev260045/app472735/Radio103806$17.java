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
    // Sets the same fields as Radio103806$16 does on null track info, but calls access$5500 before
    // setting them rather than after.
    this.this$0.removeDialog(3);
    Radio103806.access$5300(this.this$0);
    Radio103806.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio103806.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

package net.mivorio.dev260045.app472735;

final class Radio103806$15
  implements StreamInfoTask.Callback
{
  final Radio103806 this$0;
  final AudioItem val$item;

  Radio103806$15(Radio103806 paramRadio103806, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio103806;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; all other codes are
    // ignored.
    switch (paramInt) {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onStreamStats(StreamStats paramStreamStats)
  {
    this.this$0.startTrackInfo(this.val$item, paramStreamStats);
  }
}

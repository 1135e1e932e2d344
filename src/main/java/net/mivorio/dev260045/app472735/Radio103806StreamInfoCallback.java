/*
 * Forwards stream statistics for one item to the owner's startTrackInfo and keeps the uri of some
 * failures.
 */
package net.mivorio.dev260045.app472735;

final class Radio103806StreamInfoCallback
  implements StreamInfoTask.Callback
{
  final Radio103806 owner;
  final AudioItem item;

  Radio103806StreamInfoCallback(Radio103806 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only -3 and -1 fall through to store uri in lastBadHtml; every other code returns first.
    switch (code) {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = uri;
  }

  @Override
  public final void onStreamStats(StreamStats stats)
  {
    this.owner.startTrackInfo(this.item, stats);
  }
}

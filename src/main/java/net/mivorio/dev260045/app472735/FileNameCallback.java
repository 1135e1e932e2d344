package net.mivorio.dev260045.app472735;

/**
 * Receives the uri of a failed stats fetch and the stream statistics for an audio item.
 */
final class FileNameCallback implements StreamInfoTask.Callback {

  private final Radio225607 radio;
  private final AudioItem item;

  FileNameCallback(final Radio225607 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(final String fileNameOnServer, int result) {
    // Only results -3 and -1 store the uri in lastBadHtml. All other codes leave it unchanged.
    if (result == -3 || result == -1) {
      radio.lastBadHtml = fileNameOnServer;
    }
  }

  @Override
  public final void onStreamStats(final StreamStats streamStats) {
    radio.showTrackInfo(item, streamStats);
  }
}

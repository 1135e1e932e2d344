package net.mivorio.dev260045.app472735;

/**
 * Receives the server file name and the stream statistics for an audio item.
 */
final class FileNameCallback implements StreamInfoTask.Callback {

  private final Radio225607 radio;
  private final AudioItem item;

  FileNameCallback(final Radio225607 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onFileResult(final String fileNameOnServer, int result) {
    // Only results -3 and -1 store the server file name. All other codes leave it unchanged.
    if (result == -3 || result == -1) {
      radio.serverFileName = fileNameOnServer;
    }
  }

  @Override
  public final void onResult(final StreamStats streamStats) {
    radio.handleStreamStats(item, streamStats);
  }
}

package net.mivorio.dev260045.app472735;

/**
 * Callback for the stream info task.
 */
final class Radio103831StreamInfoCallback implements StreamInfoTask.Callback {
   final Radio103831 radio;
   final AudioItem item;

   Radio103831StreamInfoCallback(Radio103831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamStats(StreamStats stats) {
      this.radio.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String err, int code) {
      // Keep the error text only for codes -3 and -1
      if (code == -3 || code == -1) {
         this.radio.lastBadHtml = err;
      }
   }
}

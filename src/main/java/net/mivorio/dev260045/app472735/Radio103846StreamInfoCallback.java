package net.mivorio.dev260045.app472735;

final class Radio103846StreamInfoCallback
		implements StreamInfoTask.Callback {
	final Radio103846 radio;
	final AudioItem item;

	Radio103846StreamInfoCallback(Radio103846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * For any other reason code, lastBadHtml keeps its previous value.
	 */
	@Override
	public final void onError(String html, int reason) {
		// Only the error codes -3 and -1 keep the returned HTML.
		if (reason != -3 && reason != -1) {
			return;
		}
		// Only the most recent HTML is kept. Each call overwrites the last one.
		radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		// Extract the song info from the stream stats and display
		// it.
		radio.showTrackInfo(item, stats);
	}
}

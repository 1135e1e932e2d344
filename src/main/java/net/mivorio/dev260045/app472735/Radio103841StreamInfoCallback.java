/*
 * Hands stream statistics for its item to the radio's showTrackInfo.
 */
package net.mivorio.dev260045.app472735;

final class Radio103841StreamInfoCallback implements StreamInfoTask.Callback {
	final Radio103841 radio;
	final AudioItem item;

	Radio103841StreamInfoCallback(Radio103841 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result) {
		// Codes -3 and -1 store the html in lastBadHtml; others change nothing.
		switch (result) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}
}

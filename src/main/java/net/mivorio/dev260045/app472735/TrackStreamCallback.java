/*
 * Links a StreamInfoTask to the radio for one audio item. Statistics go straight to
 * radio.showTrackInfo together with the item, and errors may leave their text in radio.lastHtml.
 */
package net.mivorio.dev260045.app472735;

final class TrackStreamCallback implements StreamInfoTask.Callback {
	final Radio103876 radio;
	final AudioItem item;
	
	TrackStreamCallback(final Radio103876 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onStreamStats(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}
	
	//Keeps the received text only for the -3 and -1 result codes
	@Override
	public void onError(final String html, int code) {
		// Any other code leaves lastHtml as it was.
		switch (code) {
		case -3:
		case -1:
			radio.lastHtml = html;
			break;
		}						
	}
}

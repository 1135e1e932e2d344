/*
 * Callback that ties one Radio103881 activity to one AudioItem. Stats go to showTrackInfo together
 * with that item. Error codes -3 and -1 store the given string in lastBadHtml; other codes do
 * nothing.
 */
package net.mivorio.dev260045.app472735;

final class Radio103881StreamInfoCallback implements StreamInfoTask.Callback {
	final Radio103881 radio;
	final AudioItem item;

	Radio103881StreamInfoCallback(Radio103881 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String missingValue, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = missingValue;
			break;
		}
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

}

/*
 * Receives StreamInfoTask results for one AudioItem and passes them on to the owner.
 */
package net.mivorio.dev260045.app472735;

final class Radio171485StreamCallback implements StreamInfoTask.Callback {
	
	final Radio171485 owner;
	final AudioItem item;
	
	@Override
	public final void onError(String badHtml, int uriType) {
		// Only uriType -1 and -3 store the bad HTML on the owner; every other type is ignored.
		switch (uriType) {
		
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
			
		}
	}
	
	@Override
	public final void onStreamStats(StreamStats stats) {
		owner.showTrackInfo(item, stats);
	}

	Radio171485StreamCallback(Radio171485 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

}

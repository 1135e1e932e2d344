/*
 * Passes the result of a stream-info request for one AudioItem back to the owner: statistics go to
 * showTrackInfo along with the item.
 */
package net.mivorio.dev260045.app472735;

final class StreamInfoCallback implements StreamInfoTask.Callback {

    StreamInfoCallback(Radio225605 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onStreamStats(StreamStats streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

    public final void onError(String content, int error) {
		// Only these two error codes keep the returned content
		switch (error) {
		    case -3:
		    case -1:
				owner.lastBadHtml = content;
		        break;
		    // Any other code drops the content and leaves lastBadHtml unchanged.
		    default:
		        break;
		}
	}

    final Radio225605 owner;
    final AudioItem item;
}

/*
 * Callback for a stream-info lookup. Stats are passed with the held item to the activity's
 * showTrackInfo, and for error codes -1 or -3 the response text is stored in the activity.
 */
package net.mivorio.dev260045.app472735;

final class StreamCallback implements StreamInfoTask.Callback {

    final Radio103867 outer;
    final AudioItem item;

	StreamCallback(Radio103867 radio103867, AudioItem audioitem)
	{
        outer = radio103867;
        item = audioitem;
	}

    @Override
    public final void onError(String response, int code)
    {
        if(code == -1 || code == -3)
            outer.lastBadHtml = response;
    }

    @Override
    public final void onStreamStats(StreamStats streamstats)
    {
        outer.showTrackInfo(item, streamstats);
    }
}

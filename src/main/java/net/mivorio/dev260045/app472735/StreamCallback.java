package net.mivorio.dev260045.app472735;

final class StreamCallback implements StreamStatsFetcher.Callback {

    final Radio103867 outer;
    final AudioItem item;

	StreamCallback(Radio103867 radio103867, AudioItem audioitem)
	{
        outer = radio103867;
        item = audioitem;
	}

    @Override
    public final void onFailure(String response, int code)
    {
        // For codes -1 and -3 the response text is kept on outer; every other failure is ignored.
        if(code == -1 || code == -3)
            outer.lastBadHtml = response;
    }

    @Override
    public final void onStatsReceived(StreamStats streamstats)
    {
        // Forwards the stats together with the item this callback was created for.
        Radio103867.access$3100(outer, item, streamstats);
    }
}

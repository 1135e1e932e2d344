/*
 * Callback tied to one Radio103862 activity and one AudioItem. Stream stats are passed on with
 * that item to loadTrackInfo. On error codes -3 or -1 the reported string is stored in
 * lastBadHtml; any other code is ignored.
 */
package net.mivorio.dev260045.app472735;

final class Radio103862StreamInfoCallback implements StreamInfoTask.Callback
{
    @Override
    public final void onError(final String filter, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = filter;
        }
    }

    Radio103862StreamInfoCallback(Radio103862 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats p1)
    {
        radio.loadTrackInfo(item, p1);
    }

    final Radio103862 radio;
    final AudioItem item;
}

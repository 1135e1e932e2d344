/*
 * Carries one item into a StreamInfoTask callback: stats are forwarded with that item to
 * radio.showTrackInfo, and errors update only radio.lastBadHtml.
 */
package net.mivorio.dev260045.app472735;

final class Radio103796StreamInfoCallback implements StreamInfoTask.Callback
{
    final Radio103796 radio;
    final AudioItem item;

    Radio103796StreamInfoCallback(Radio103796 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    /**
     * Only codes -1 and -3 keep the returned text in lastBadHtml. Every other code, -2 included,
     * is ignored.
     */
    @Override
    public final void onError(String lasthtml, int response)
    {
        switch(response)
        {
        case -2:
        default:
            return;

        case -1:
        case -3: 
        	radio.lastBadHtml = lasthtml;
            return;
        }
    }

    /**
     * Forwards the item captured at construction, not whatever radio holds as pending when the
     * stats arrive.
     */
    @Override
    public final void onStreamStats(StreamStats streamstats)
    {
        radio.showTrackInfo(item, streamstats);
    }
}

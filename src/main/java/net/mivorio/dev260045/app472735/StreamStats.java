package net.mivorio.dev260045.app472735;

/**
 * The seven values of a SHOUTcast v1 server's /7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * empty() is one shared instance; callers compare with it by identity ("no stats").
 */
public final class StreamStats {
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the station's source is connected (online). */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    /** Never null; "" when the server sent no title. */
    public String getSongTitle() {
        return songTitle;
    }
}

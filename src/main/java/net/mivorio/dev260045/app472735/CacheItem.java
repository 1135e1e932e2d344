package net.mivorio.dev260045.app472735;

/**
 * One entry of the download cache, kept by AudioCacheMap under its key (the source URI).
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True when the file has been downloaded into the cache. */
    public boolean cached;
    /** Absolute path of the cached file, "" while none is assigned. */
    public String fileName = "";
    /** Saved progress (percent), reset to 0 by the screens. */
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        cached = other.cached;
        fileName = other.fileName;
        progress = other.progress;
    }

    /** A new item for a key the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

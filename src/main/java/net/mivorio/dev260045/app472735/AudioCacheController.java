package net.mivorio.dev260045.app472735;

/**
 * What a screen bound to the download cache may ask of it. AudioCacheService implements it.
 */
public interface AudioCacheController {

    /** Makes the cache index file with this name the current one (loading it if needed). */
    void selectFile(String filename);

    /** Merges the cache index file with this name into the current one, then deletes that file. */
    void requestLoad(String filename);

    /** Downloads the file for the key (its source URI) unless it is already cached. */
    boolean downloadFile(String key);

    CacheItem getCacheItem(String key);

    boolean isFileCached(String key);

    /** Told about every change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: key (source URI) to CacheItem. The service changes it on the main
 * thread while the saver, loader and updater read or write it on their worker threads, so every
 * access holds the map's lock. Each change of an item is told to statusListener.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    volatile DeleteCallback deleteCallback;
    volatile AudioCacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Copies the items of other into this map; other's items replace items with the same key. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    /** The item for the key, created when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    synchronized void setProgress(String key, int percent) {
        CacheItem item = item(key);
        if (item.progress != percent) {
            item.progress = percent;
            changed(key, item);
        }
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setCached(String key, boolean cached) {
        CacheItem item = item(key);
        if (item.cached != cached) {
            item.cached = cached;
            changed(key, item);
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The cached file's path for the key, "" when there is none. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        if (!path.equals(item.fileName)) {
            item.fileName = path;
            changed(key, item);
        }
    }

    /** A path in the cache directory for the key: a hash of the key plus the URL's file name. */
    String createPath(String key) {
        String name = String.format("%08x-%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * The map has no Context. Android points java.io.tmpdir at the app's cache directory
     * (Context.getCacheDir()) when the process starts, so the downloads go below it.
     */
    String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A copy of the item for the key, an empty item when the key is unknown. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Writes the index as JSON to the app's internal file; a partly written file never replaces it. */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("cached", item.cached);
            object.put("fileName", item.fileName);
            object.put("progress", item.progress);
            array.put(object);
        }
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads an index written by save; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}

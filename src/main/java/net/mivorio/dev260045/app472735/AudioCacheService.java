/*
 * Keeps the in-memory map of cached audio items for one current cache file and coordinates helper
 * services that load and save such maps, download files into them and update the maps of other
 * cache files, exchanging results with those services only through local broadcasts. Clients reach
 * it by binding or by start intents, which onStartCommand routes to saving, loading, downloading
 * or deleting. Maps are shared by filename through the static cacheMaps registry. savingFile and
 * loadingFile hold the save or load in flight so repeats are skipped, while pendingDownloads and
 * activeDownloads keep the service in the foreground until the last download ends, when the cache
 * is saved. Each status change reported by the map stamps lastAccessTime, and hasUnsavedChanges
 * compares it with lastSaveTime; onCreate registers the four result receivers and onDestroy
 * removes them before a final save.
 */
package net.mivorio.dev260045.app472735;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The overridden methods selectFile, requestLoad, downloadFile, getCacheItem and isFileCached come
 * from AudioCacheController, so a bound client can call them directly on the instance carried by
 * ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Local broadcast manager used both to send every AudioCache broadcast and to register the
     * receivers; it is set in onCreate, so nothing may broadcast before that.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file whose map is cacheMap, or "" before any file is chosen. It is the
     * default target for SAVE_CACHE and LOAD_CACHE, and downloader results tagged with this name
     * count as current.
     */
    private String currentFile = "";
    /**
     * A file whose load is deferred until the running save ends; every saver outcome starts its
     * loader and then clears it back to "".
     */
    private String nextFile = "";
    /**
     * Static registry from cache filename to map, created lazily by registerCacheMap. Being
     * static, it outlives a single service instance, so maps registered before onDestroy can still
     * be found by a later instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or "" when none. saveCache skips a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Time of the latest status change or completed load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Takes the start time of the last completed save, not its end time, so a change made while
     * the save ran still counts as unsaved. Example: save starts at 1000, a status change at 1500
     * sets lastAccessTime, SAVED then sets lastSaveTime to 1000, and 1500 > 1000 keeps the cache
     * dirty.
     */
    private long lastSaveTime;
    /**
     * Set when saveCache starts the saver and copied into lastSaveTime when that save reports
     * SAVED.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in flight, or "" when none; startLoader uses it to skip a duplicate
     * load, and the loader receiver clears it on each outcome for that name.
     */
    private String loadingFile;
    /**
     * Optional extra status listener; statusListener forwards each change to it when it is
     * non-null.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Keys of downloads this service counts in activeDownloads. It is created lazily and set back
     * to null whenever the last key is removed, so every reader must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. Each decrement clamps it at zero,
     * and reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Shared builder for the download notification, created once by getDownloadNotification.
     */
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a ServiceBinder around this instance so they can call the controller
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first; the receivers below are then registered in the same order
        // they are removed in onDestroy.
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent, since every one
        // of them goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create a download notification channel.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on; below that, the channel id given
            // to the builder is simply not used for grouping.
            String channelName = getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the one passed to NotificationCompat.Builder in
            // getDownloadNotification, or the download notification would not be posted to this
            // channel. Low importance with no lights, vibration or badge keeps the progress
            // notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built cacheMap when the instance was constructed, so
        // this only replaces a null or the AudioCacheMap.EMPTY map with a fresh map bound to
        // deleteCallback.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Attaching statusListener routes every item state change through it, which stamps
        // lastAccessTime and so marks the cache as unsaved.
        cacheMap.statusListener = statusListener;

        // Register to receive downloader notifications about file state updates
        if(downloaderReceiver == null) {
            // Five FileDownloader actions feed FileDownloaderReceiver: DOWNLOADING, DOWNLOADED,
            // PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                // Registered with the local manager, so only broadcasts sent inside this app reach
                // the receiver.
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register to receive cache saver notifications about save file results
        if(saverReceiver == null) {
            // Saver outcomes SAVED, CANCELLED and ERROR feed AudioCacheSaverReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saveCache of any name is not
                // skipped.
                savingFile = "";
            }
        }

        // Register to receive loader notifications about load file results
        if(loaderReceiver == null) {
            // Loader outcomes LOADED, FILE_NOT_FOUND, CANCELLED and ERROR feed
            // AudioCacheLoaderReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoader of any name goes
                // through.
                loadingFile = "";
            }
        }

        // Updater outcomes feed AudioCacheUpdaterReceiver; they report downloads recorded into
        // cache files other than the current one.
        if(updaterReceiver == null) {
            // Register to receive cache updater notifications
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472735.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check; START does nothing beyond creating the service,
        // and unknown actions fall through to the return.
        String action = intent.getAction();
        if(!action.equals("net.mivorio.dev260045.app472735.AudioCache.action.START")) {
            if (action.equals("net.mivorio.dev260045.app472735.AudioCache.action.SAVE_CACHE")) {
                String targetFilename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFile. If both are empty,
                // targetFilename stays empty and saveCache ignores it.
                if(targetFilename == null || targetFilename.length() == 0) {
                    if(currentFile != null && currentFile.length() > 0) {
                        targetFilename = currentFile;
                    }
                }

                // With ONLY_IF_CHANGED absent or false the save always starts; with it true the
                // save starts only when hasUnsavedChanges reports changes since the last completed
                // save.
                boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.ONLY_IF_CHANGED", false);
                if(onlyIfChanged == false || hasUnsavedChanges()) {
                    saveCurrentFile(targetFilename);
                }
            } else if (action.equals("net.mivorio.dev260045.app472735.AudioCache.action.LOAD_CACHE")) {
                String targetFilename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                // Same fallback as for saving; startLoader then ignores an empty name or a name
                // already being loaded.
                if(targetFilename == null || targetFilename.length() == 0) {
                    if(currentFile != null && currentFile.length() > 0) {
                        targetFilename = currentFile;
                    }
                }
                startLoader(targetFilename);
            } else if (action.equals("net.mivorio.dev260045.app472735.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action.
            } else if (action.equals("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD extras go straight to enqueueDownload; its boolean result is not
                // reported back to the sender.
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                PendingIntent intentParcel = intent.getParcelableExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT");
                enqueueDownload(fromUri, overwrite, autoplay, intentParcel);
            } else if (action.equals("net.mivorio.dev260045.app472735.AudioCache.action.DELETE")) {
                // DELETE reads its key from the FROM_URI extra, the same key used to enqueue the
                // download.
                String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                removeCachedFile(key);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service with a null intent after
        // it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when a client binds
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result broadcast can reach this instance while it is
        // being torn down.
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile means the final saveCurrentCache below is not skipped even if an
            // earlier save of currentFile never reported back.
            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the current map to currentFile only if it changed since the last completed save;
        // an empty currentFile makes saveCache do nothing.
        saveCurrentCache();

        if(cacheMap != null) {
            // Detaching the callbacks keeps a map that may still sit in the static registry from
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receives the outcome of a deletion run by the map: success broadcasts DELETED with key and
     * path, failure broadcasts ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if(success == true) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Map for currentFile. Its initializer runs at construction, after deleteCallback above has
     * been assigned, so the map receives a non-null callback. The field is replaced whenever the
     * current file changes or a merge-load completes.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Every state change stamps lastAccessTime, which makes hasUnsavedChanges true, then
     * broadcasts STATUS_CHANGE and forwards the change to the optional listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        final public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastAccessTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);

            if(listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Used after the last download ends and in onDestroy; an unchanged cache starts no saver.
     */
    private void saveCurrentCache() {
        if(hasUnsavedChanges()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone by writing
     * true under "notfound_" plus the key. requestLoad reads the same key and then skips that
     * file; apply writes the value asynchronously. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if(editor != null) {
                    String notFoundKey = "notfound_" + key;
                    boolean notFound = true;
                    editor.putBoolean(notFoundKey, notFound);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a non-empty filename and non-null map unless a save of that same
     * name is already in flight. A save of another name replaces savingFile, so results from the
     * earlier save are ignored afterwards.
     */
    final private void saveCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registering first makes the map reachable through getCacheMap under this
                    // filename by the time the saver starts.
                    registerCacheMap(filename, map);
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
                    savingFile = filename;
                    // Start time, later copied into lastSaveTime when this save reports SAVED.
                    savingStartTime = System.currentTimeMillis();
                    // startForegroundService is needed on Android O and later to start a service
                    // from a possibly backgrounded app; the started service must then enter the
                    // foreground itself.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes filename current. With no registered map, a fresh map is created, registered and a
     * load started; otherwise the registered map is reused with this service's callbacks. With
     * downloadIfNeeded true and a different map in hand, the registered map merges the current
     * one. Example: selectFile from an empty currentFile passes true, so items gathered before any
     * file was chosen are merged into the file's map.
     */
    private void setCurrentFile(String filename, boolean downloadIfNeeded) {
        boolean merge = downloadIfNeeded;
        AudioCacheMap tempMap = getCacheMap(filename);
        if(tempMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // When called from the loader receiver for the file being loaded, loadingFile still
            // equals filename here, so startLoader skips a second load.
            startLoader(filename);
        } else {
            tempMap.deleteCallback = deleteCallback;
            tempMap.statusListener = statusListener;
            if (merge && cacheMap != null && tempMap != cacheMap) {
                tempMap.merge(cacheMap);
            }
            cacheMap = tempMap;
        }
        // Set last, after cacheMap already points at the map for this name.
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Example: lastAccessTime 2000 and lastSaveTime 1500 give true; after a save that started
        // at 2500 completes, 2000 > 2500 is false.
        return lastAccessTime > lastSaveTime;
    }

    /**
     * An empty name is ignored and a null map removes the entry, which keeps null out of the
     * ConcurrentHashMap since it accepts neither null keys nor null values.
     */
    public static void registerCacheMap(String cacheFile, AudioCacheMap map) {
        if(cacheFile != null && cacheFile.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(cacheFile, map);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String cacheFile) {
        // Returns null for an empty name, before the registry exists, or when nothing is
        // registered under the name.
        AudioCacheMap map = null;
        if(cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(cacheFile);
            }
        }
        return map;
    }

    /**
     * Reacts only to results for the name in savingFile, so results of a superseded save are
     * dropped. All three outcomes clear savingFile and start any deferred nextFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        final public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app472735.AudioCacheSaver.broadcast.SAVED".equals(action) == true) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Only a completed save moves lastSaveTime; cancel and error leave the cache
                    // marked unsaved, so the next saveCurrentCache tries again.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        // startLoader clears nextFile itself when it matches; the reset on the
                        // next line also covers a name startLoader skipped because it was already
                        // loading.
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. With MERGE_AND_DELETE, as requestLoad sends it, the loaded file's
     * map is folded into the current map and the source file is deleted. Without it, a load of
     * currentFile installs that file's map. Only loads without the flag clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        final public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.LOADED".equals(action) == true) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // The merge flag is set only by requestLoad; startLoader never sets it.
                    if(intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself is skipped, since the source file
                        // would be deleted afterwards.
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            // With no map registered under the loaded name there is nothing to
                            // merge, and the file is neither deleted nor marked.
                            if(map == null) {
                                return;
                            }
                            if(map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                // The loaded map merges the current map, and the loaded map then
                                // becomes current, so items from both survive.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map now stands for currentFile; the loaded file's own
                                // registry entry is removed below.
                                registerCacheMap(currentFile, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where cache files are kept.
                            File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // Deletion runs asynchronously and its result is ignored; the file
                                // is marked not found either way.
                                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                }).execute(path);
                            }
                            // Marking prevents requestLoad from starting another merge of a file
                            // that has already been absorbed.
                            markNotFound(AudioCacheService.this, filename);
                            if(filename != null && filename.length() > 0) {
                                if(cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                            // Stamping lastAccessTime makes the merged contents count as unsaved,
                            // so the next saveCurrentCache writes them under currentFile.
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // Passing true merges the in-memory map into the loaded one when they
                            // differ, keeping items added while the load ran.
                            setCurrentFile(filename, true);

                            // The load that nextFile was waiting for has just completed, so the
                            // deferred request is dropped.
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Cleared even when the file is no longer current, so a later startLoader
                        // of the same name is not skipped.
                        if (filename.equals(loadingFile)) loadingFile = "";
                    }
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                // Cancel and error reports for any name other than loadingFile are ignored.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                // In merge mode a missing file is only marked not found, so requestLoad stops
                // asking for it and no error is broadcast.
                if (intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
                // Errors during a merge-load are dropped silently; only a plain load of
                // loadingFile reports ERROR.
                if (!intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra and no message, so receivers
     * cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String file = "";
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but it carries a readable message and the key in FILE.
     */
    final void broadcastErrorMessage(final String key, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can rebuild it with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(final String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file is already present, in place of a download.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Switches to the cache stored under the given filename.  The current
     * cache is registered and saved first.  If no cache is registered for the
     * filename a new empty cache is used and a load is started.
     *
     * @param filename	A unique cache filename.
     */
    @Override
    public final void selectFile(String filename) {
        // filename must be non-null, since length() is called on it directly; an empty name
        // changes nothing.
        if(filename.length() > 0) {
            if(cacheMap != null) {
                // Selecting the file that is already current does nothing, so no save is started.
                if (filename.equals(currentFile)) {
                    return;
                }
                // With no current file there is nothing to save, so the switch merges the unnamed
                // map into the chosen file's map instead of dropping it.
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch,
                // so switching back later finds it in the registry.
                registerCacheMap(currentFile, cacheMap);
                saveCurrentFile(currentFile);
            }
            // Switching between two named files does not merge, keeping each file's items apart;
            // this line is also reached when cacheMap is null.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode, so its items join the
     * current map and the file is then deleted. Files flagged through markNotFound, and the
     * current file itself, are skipped; loadingFile is not set, so duplicate requests are not
     * filtered here.
     */
    @Override
    public final void requestLoad(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(sharedPref != null) {
                    String notFoundKey = "notfound_" + filename;
                    // Reads the flag written by markNotFound; a missing entry defaults to false.
                    notFound = sharedPref.getBoolean(notFoundKey, false);
                }
            }
            if(notFound == false && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
                intent.putExtra("net.mivorio.dev260045.app472735.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Saves the current cache under the given filename using the
     * AudioCacheSaver service.
     *
     * @param filename	A name to use when saving the current cache.
     */
    private void saveCurrentFile(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Starts the AudioCacheLoader for the given filename unless that file is
     * already being loaded.
     */
    final void startLoader(String filename) {
        // A null or empty name, or the name already loading, starts nothing.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
            // loadingFile is set before startService, so a second call for the same name made
            // before the loader reports back is skipped.
            loadingFile = filename;
            startService(intent);
            // A direct load satisfies a deferred one, so nextFile is cleared to avoid loading the
            // same file twice.
            if(filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Forwards download progress in percent to the current map; nothing happens while no map
     * exists.
     */
    final public void setProgress2(String key, int percent) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Sets the state of the cached item.
     *
     * @param key	A unique identifier for the cached item
     * @param state	The new file state
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        // The map reports the change back through statusListener, which marks the cache unsaved
        // and broadcasts STATUS_CHANGE.
        if(cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Sets the cached flag of the item.
     *
     * @param key	A unique identifier for the cached item
     * @param flag	True to set the flag to true, false to set the flag false
     */
    public final void setItemFlag(String key, boolean flag) {
        // Changes only the cached flag in the map; the file on disk is not touched.
        if(cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Downloads the file or updates the cached file with the latest version.
     * If the file is already being downloaded it returns true right away.
     *
     * @param key	A unique identifier for the file
     * @param force	True to download even if the file is already cached
     * @param autoplay	Run the autoplay pending intent if the file is successfully downloaded.
     * @param intent    A PendingIntent to run when the download is completed successfully.
     * @return True if the update request was issued, false if the request failed immediately.
     */
    public final boolean enqueueDownload(String key, boolean force, boolean autoplay, PendingIntent intent) {
        // Each call that starts a download raises activeDownloads once and puts the
        // service in the foreground. DOWNLOADED, CANCELLED and ERROR broadcasts for pending or
        // current-file keys lower the counter.
        boolean ret = false;

        // A key already pending returns true at once, without checking the cache, the network or
        // the state.
        if(isPending(key) == true) {
            return true;
        }

        /*
         * Check the cache to see if the file already exists.
         */
        if (cacheMap != null && key != null && key.length() > 0) {
            // Without force, an item the map marks cached counts only if its file still exists. A
            // cached item whose file is gone falls through and is downloaded again.
            if(force == false && cacheMap.isCached(key) == true) {
                String path = cacheMap.getPath(key);
                // The existing file is reported with ALREADY_IN_CACHE and its state set to READY,
                // and no download or foreground notification starts.
                if (new java.io.File(path).exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Without a network the request fails right away and the item state stays as it was.
            if(NetworkState.isAvailable() == false) {
                return false;
            }

            // QUEUED is set before the downloader starts, so cancelDownload can already act on the
            // key.
            cacheMap.setState(key, CacheItem.CacheState.QUEUED);

            // Make sure the cache directory structure exists.
            String path = cacheMap.getCacheDirectory();
            File dir = new File(path);
            // mkdirs leaves an existing directory alone, and its result is not checked.
            dir.mkdirs();

            // Create the output path for the key and save it to the cache object.
            String filePath = cacheMap.createPath(key);
            // createPath builds the target path and setPath stores it, so the map knows where the
            // file will land even before the download finishes.
            cacheMap.setPath(key, filePath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", key);
            // The path is read back from the map, so the downloader gets exactly what the map
            // stored.
            filePath = cacheMap.getPath(key);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.TO_PATH", filePath);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file current at enqueue time; the receiver compares
            // this tag with currentFile to decide whether a result belongs to the current map.
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.TIMESTAMP", System.currentTimeMillis());
            if(intent != null) {
                downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", intent);
            }
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.OVERWRITE", force);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("net.mivorio.dev260045.app472735.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Content text is reset to empty because the shared builder may still hold the file
            // name from an earlier progress update.
            Notification notification = getDownloadNotification().setContentText("").build();
            ++activeDownloads;
            // Calling startForeground before startService keeps this service in the foreground
            // while downloads run; every download reuses the same notification id.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);

            // Adding the key only after the start lets isPending short-circuit any repeat request
            // until a result arrives.
            addPendingDownload(key);

            ret = true;
        }

        // Stays false when cacheMap is null or the key is null or empty.
        return ret;
    }

    /**
     * Downloads the file if it is not already in the cache.
     *
     * @param key	A unique identifier for the file
     */
    @Override
    public final boolean downloadFile(String key) {
        // A plain download: cached files are not fetched again, and no autoplay intent is
        // attached.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Requests cancellation of a queued or running download.
     *
     * @param key	A unique identifier for the file
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast,
        // not this method, adjusts the state and the download counters.
        if(cacheMap != null) {
            if(key != null && key.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(key);
                if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", key);
                    downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.TIMESTAMP", System.currentTimeMillis());
                    // The cache file tag lets the receiver match the CANCELLED result to the
                    // current map.
                    downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(downloadIntent);
                }
            }
        }
    }

    /**
     * Requests removal of the cached file for the key.  The physical file is
     * removed before broadcasting the DELETED message.  The cache will not be
     * updated if the file could not be removed.
     *
     * @param key	A unique identifier for the file
     */
    public final boolean removeCachedFile(final String key) {
        // Returns true whenever the map marks the key cached, even though the physical deletion
        // finishes later on a background task.
        boolean ret = false;

        if(cacheMap != null) {
            if(key != null && key.length() > 0) {
                if(NetworkState.isAvailable() == false) {
                    return false;
                }

                if(cacheMap.isCached(key) == true) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // On success the item is uncached, set READY and DELETED is broadcast;
                            // on failure the map is left as it was and ERROR carries the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if(result) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(key, message);
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A file already missing from disk is simply marked uncached and
                            // READY, with no DELETED broadcast.
                            cacheMap.setCached(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Retrieves the cache item for the file key.
     *
     * @param key	A unique identifier for the file
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        // Without a map an empty CacheItem is returned, so callers always get a non-null item.
        CacheItem item;
        if(cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Determines if the cache has a map entry for the key.
     *
     * @param key	A unique identifier for the file
     */
    public final boolean hasEntry(String key) {
        boolean ret = false;
        // hasEntry asks only whether the map holds an item; isFileCached below asks whether that
        // item is marked cached.
        if(cacheMap != null) {
            ret = cacheMap.hasItem(key);
        }
        return ret;
    }

    /**
     * Determines if the map indicates the file for the key is cached.
     *
     * @param key	A unique identifier for the file
     */
    @Override
    public final boolean isFileCached(String key) {
        boolean ret = false;
        if(cacheMap != null) {
            ret = cacheMap.isCached(key);
        }
        return ret;
    }

    /**
     * Returns the fully qualified path of the file associated with the key.
     *
     * @param key	A unique identifier for the file
     */
    public final String getFilePath(String key) {
        // Returns "" when no map exists; otherwise returns whatever the map holds for the key.
        String ret = "";
        if(cacheMap != null) {
            ret = cacheMap.getPath(key);
        }
        return ret;
    }

    final boolean isPending(String key) {
        // Null-safe: false when the set does not exist yet or the key is null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set lazily; adding a key twice keeps a single entry, since a set holds no
     * duplicates.
     */
    final private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Applies FileDownloader results to the current map and keeps activeDownloads in step. A
     * result counts as current when its cache file tag equals currentFile; state is updated for
     * current results and for keys the map already holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        final public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                current = true;
            }
            if ("net.mivorio.dev260045.app472735.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    // Processing happens when the result is tagged with currentFile or when the
                    // current map already has an entry for the key.
                    if(current == false && cacheMap.hasItem(key) == false) {
                    } else {
                        process = true;
                    }
                    if (process) {
                        final String path = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.TO_PATH");
                        // Setting DOWNLOADING goes through statusListener, so the change is
                        // broadcast and the cache marked unsaved.
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started from outside this service become pending here and
                        // raise activeDownloads, so their completion lowers it again.
                        if(isPending(key) == false) {
                            addPendingDownload(key);
                            ++activeDownloads;
                        }
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("net.mivorio.dev260045.app472735.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    if(current == false && cacheMap.hasItem(key) == false) {
                    } else {
                        process = true;
                    }
                    if(process) {
                        final String path = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.TO_PATH");
                        // The item is marked cached before its state changes to DOWNLOADED, so a
                        // listener reacting to the state already sees the flag.
                        cacheMap.setCached(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                        // Results tagged with another cache file are played by the updater receiver.
                        if(autoplay && current == true) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // Sending the autoplay intent after the file is marked cached
                                    // lets whatever it starts find the file ready.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No need to do anything except continue.
                                }
                            }
                        }

                        // Computed before the key leaves pendingDownloads, since removing it first
                        // would make isPending false.
                        boolean decrement = current == true || isPending(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast after the pending set drops the key, so a new
                        // request for the key starts afresh.
                        broadcastDownloaded(key, path);

                        if(decrement) {
                            --activeDownloads;
                            // Clamping at zero absorbs extra results; the last download to end
                            // saves the cache and removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // This step runs even when the map did not process the key, so a result for
                    // another cache file is always handed on.
                    if(current == false) {
                        // The download belongs to another cache file; let the updater record it there.
                        String path = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.TO_PATH");
                        // The updater is started only with a tagged cache file, a key and a path,
                        // all non-empty.
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("net.mivorio.dev260045.app472735.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all original extras passes AUTOPLAY and AUTOPLAY_INTENT
                                // on, so the updater receiver can send them later.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("net.mivorio.dev260045.app472735.extra.KEY", key);
                            updaterIntent.putExtra("net.mivorio.dev260045.app472735.extra.PATH", path);
                            // Started as a foreground service for the same reason as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("net.mivorio.dev260045.app472735.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    if(current == false && cacheMap.hasItem(key) == false) {
                    } else {
                        process = true;
                    }
                    if(process) {
                        // Missing byte counts default to zero.
                        long progress = intent.getLongExtra("net.mivorio.dev260045.app472735.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.mivorio.dev260045.app472735.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.TO_PATH");
                        String contentTitle = "";
                        if(path != null) {
                            contentTitle = path;
                            // The notification shows only the last path segment. Example:
                            // "/files/cache/a.mp3" gives "a.mp3"; a path with only backslashes is
                            // split on the last backslash, and a path with neither separator stays
                            // whole.
                            int lastPathSeparator = contentTitle.lastIndexOf('/');
                            if (lastPathSeparator < 0) {
                                lastPathSeparator = contentTitle.lastIndexOf('\\');
                            }
                            if (lastPathSeparator >= 0) {
                                contentTitle = contentTitle.substring(lastPathSeparator + 1);
                            }
                        }
                        Notification notification = getDownloadNotification()
                                .setContentText(contentTitle)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Reusing the id given to startForeground updates that notification rather
                        // than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("net.mivorio.dev260045.app472735.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    if(current == false && cacheMap.hasItem(key) == false) {
                    } else {
                        process = true;
                    }
                    if(process) {
                        // The CANCELLED state is set only for processed keys, but the counter
                        // below depends only on current or pending.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    // A cancelled result releases its foreground slot just as a completed one
                    // does.
                    boolean decrement = current == true || isPending(key);
                    if(decrement) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("net.mivorio.dev260045.app472735.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    if(current == false && cacheMap.hasItem(key) == false) {
                    } else {
                        process = true;
                    }
                    if(process) {
                        // ERROR is set before the message is broadcast, so a listener already sees
                        // the failed state.
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded with the key in FILE; otherwise the
                        // generic ERROR with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev260045.app472735.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("net.mivorio.dev260045.app472735.extra.FILE", key);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A failed download releases its slot and the key leaves the pending set, so a
                    // later enqueueDownload can start it again.
                    boolean decrement = current == true || isPending(key);
                    if(decrement) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the ongoing download notification once and returns the same builder every time.
     * Values set by one caller, such as content text or progress, stay for the next build unless
     * overwritten.
     */
    final private NotificationCompat.Builder getDownloadNotification() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into another cache file. Only
     * keys still pending here release a foreground slot; other keys only get the DOWNLOADED
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        final public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app472735.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                    // Autoplay is sent here for results of other cache files, since the downloader
                    // receiver only sends it for the current file.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No need to do anything except continue.
                            }
                        }
                    }

                    // A pending key leaves the set and lowers the counter, with a save and leaving
                    // the foreground when it reaches zero.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // Keys not pending here still get DOWNLOADED, so listeners hear about
                        // every recorded download.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    // Cancel and error for keys not pending here are ignored, and neither
                    // broadcasts anything.
                    if(isPending(key) == true) {
                        process = true;
                    }
                    if(process) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if("net.mivorio.dev260045.app472735.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean process = false;
                    if(isPending(key) == true) {
                        process = true;
                    }
                    if(process) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The counter and the foreground state follow the same clamp-at-zero steps
                        // as in the downloader receiver.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

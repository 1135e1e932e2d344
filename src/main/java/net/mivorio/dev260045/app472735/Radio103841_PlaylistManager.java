package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager performs the following operations in a background
 * IntentService:
 *
 * - Load a playlist from a local file
 * - Expand a playlist with entries taken from string-array resources
 * - Save a playlist to a local file
 * - Cancel the loading, expanding or saving
 *
 * Status messages and other details are sent back as local broadcasts.
 */

public class Radio103841_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service in the process. It is set by a successful load or
     * expand and read by a later expand or save, so it outlives any single request.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Once set, it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so a cancel request or onDestroy can reach the expansion that is running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Every change is also stored in shared preferences by setStatus, so the static helpers can
     * read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Construct the PlaylistManager service.
     */

    public Radio103841_PlaylistManager() {
        // The name is used for the IntentService worker thread, which handles one request at a
        // time.
        super("Radio103841_PlaylistManager");
    }

    /**
     * Return an Intent which loads the playlist from the specified file.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Set up an Intent that loads the specified playlist.
        Intent intent = new Intent(null, null,
                context, Radio103841_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Set the maximum age to zero. This means the stored playlist is
        // used regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    /**
     * Prefix used to generate the action names for Intents.
     */

    public static String getActionPrefix() {
        // All action and broadcast names are built from this prefix, so receivers must filter on
        // the same strings.
        return ("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.");
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * The extra keys use a different prefix from the actions. They only need to match within this
     * class because they are private.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Loads a playlist from a file if it is no older than maxAgeMillis
     * milliseconds (any age if maxAgeMillis is not positive). Returns the
     * loaded playlist if successful; otherwise returns null.
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned to the field before loading starts so that a cancel arriving meanwhile can mark
        // it cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            // Try to load the file.
            try {
                // Get the current time to compute the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A failed or cancelled loader yields null without a status change.
                // onHandleIntent then reports the cancellation through its own checks.
                if (loader.hasFailed() || loader.isCancelled()) {
                    return (playlist);
                }

                long downloaded = loader.timestamp;
                long age = now - downloaded;
                // Example: maxAgeMillis is 86400000 (24 h) and the file was loaded 90000000 ms
                // ago, so it is STALE. A negative age, meaning a load time in the future, is also
                // STALE. A maxAgeMillis of zero or less accepts any age.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.getPlaylist(this);

                    // Signal the successful load of the playlist.
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status from shared preferences.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "net.mivorio.dev260045.app472735.Radio103841.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
            String statusName = sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return (status);
    }

    /**
     * Sends the current status field, so callers set the status first and then broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio103841_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If the playlist and filename are valid, try to save the playlist.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can cancel it. onDestroy leaves it alone while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                // Broadcast a message indicating the playlist was
                // saved.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the ERROR_SAVING path below, which is reached only on
                // invalid input or an IOException.
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }

        // If we get here, the playlist was not saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the static status helpers see the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store the status in shared preferences.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "net.mivorio.dev260045.app472735.Radio103841.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return (Radio103841_PlaylistManager.currentPlaylist);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from other
     * components and after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus testStatus = readStatus(contextWrapper);

        return ((testStatus == PlaylistStatus.LOADING) || (testStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus testStatus = readStatus(contextWrapper);

        return ((testStatus == PlaylistStatus.SAVING) || (testStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast in onHandleIntent depends on it, and onCreate runs
        // before any request is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there is an active Loader (i.e. one that is pending or running)
        // then cancel it. Don't cancel it if the status is saving.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Process a request to perform an operation.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one Intent at a time, in the order they were started.
        if (intent != null) {
            // Deal with this Intent depending on its action.
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the filename and maximum age from the Intent.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than 86400000 ms (24 h) counts as
                // stale. createLoadIntent passes 0 to accept any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;

                // Issue an error if the filename is invalid.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try to load the playlist from a local file.
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Report a cancellation if the load was cancelled.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // Cancellation is checked before the null result, so a cancelled load is
                        // reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Issue an error if we couldn't load the playlist.
                        if (playlist == null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent1);
                        } else {
                            // Broadcast a message indicating the playlist was
                            // loaded.
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the most recently loaded playlist.
                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist playlist = null;

                // Issue an error because no playlist has been loaded.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Get the remaining Intent extras.
                    String playlistId = currentPlaylist.id;
                    // All four resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If cancelled, report it. Otherwise, expand the playlist
                    // with the entries taken from the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (expander != null) {
                                // Get the entries from the resources using the
                                // supplied Ids.
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);

                                // Transfer the URL prefix, suffix, base URL and mode.
                                expander.urlPrefix = currentPlaylist.urlPrefix;
                                expander.urlSuffix = currentPlaylist.urlSuffix;
                                expander.baseUrl = currentPlaylist.baseUrl;
                                expander.mode = currentPlaylist.mode;

                                // Expand the playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expansion is reported as such, even if build() returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Broadcast a message indicating the playlist was
                        // expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class-qualified name is needed because the local variable
                            // shadows the field.
                            Radio103841_PlaylistManager.currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }

                        // Save the playlist if requested to do so.
                        if (saveAfterExpanding) {
                            // Saving runs only after the EXPANDED broadcast. A failed save changes
                            // the status to ERROR_SAVING but does not undo the expansion.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // If we get here, the playlist was not expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded or expanded yet, this ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
                ;
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel takes effect while the
     * worker is busy. Handling it in onHandleIntent would wait until the running operation had
     * finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Peek at the Intent to see if it is a Cancel request. If so, set the
        // volatile 'cancelled' flag and cancel any loader or expander.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel the Loader and Expander if they exist.
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start ID stops the service regardless of later start
                // requests. onDestroy then cancels any loader or expander that is still active.
                stopSelf();
            }
        }

        // The cancel Intent is still queued here. onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }
}

/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, picking the job from each intent's action. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getters can answer without a
 * service instance. The result of a load or an expansion becomes the static currentPlaylist, which
 * later expand and save requests read. Outcomes go out as local broadcasts carrying filename,
 * playlist id or status extras. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the loader or expander the worker thread is using.
 */
package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app472735.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app472735.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio103846_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; each begins with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; they share the same prefix as the request actions.
     */
    private static final String ERROR_LOADING = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys used both on incoming requests and on outgoing broadcasts; unlike the actions,
     * they lack the Radio103846 segment.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file whose single STATUS entry holds the last PlaylistStatus name
     * written by setStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // Default if not specified
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives a single request and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; once true it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Radio103846_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Radio103846_PlaylistManager");
    }

    /**
     * @return the PlaylistManager action prefix.
     */
    public static String getActionPrefix() {
        // Receivers can match every request and result action of this service by this prefix.
        return "net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio103846_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero means no age limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the status field, since static callers hold no
        // reference to a running service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the exact name of
            // a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the in-memory field first, then persists it so a later getStatus call from any
     * component sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load starts, so age is measured from the start of the load
                // rather than its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000, timestamp 4,000 gives age 6,000; with maxAgeMillis
                    // 5,000 the playlist is STALE and result stays null. A timestamp later than
                    // now gives a negative age, which is stale unless maxAgeMillis is zero or
                    // less.
                    long age = now - loader.timestamp;
                    // If max age is zero or less, then there
                    // is no limit on how long-lived a playlist may be
                    // before it is considered stale.
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Posts an intent with the error broadcast action to the broadcastManager
     * @param filename the playlist file name, or null
     * @param playlistId the playlist id, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell failures apart by the EXTRA_STATUS value, e.g. ERROR_SAVING or
        // CANCELLED_EXPANDING.
        Intent intent = new Intent();
        intent.setAction(ERROR_LOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the Playlist if one was loaded previously.
     */
    static Playlist getCurrentPlaylist() {
        // Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return true if a playlist is in the process of being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reflects the persisted status, so it answers the same from any component while a request
        // is in progress.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is in the process of being saved or playlist is in the process
     * of expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips saving and reports ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy sees SAVING and leaves
            // this save running.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Radio103846_PlaylistManager.PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast carries only the filename, not the playlist id.
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before any
        // handler sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a playlist is being saved, allow saving to finish to avoid
        // having a partially saved playlist.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still pending or running is always cancelled, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is DEFAULT_MAX_AGE_MILLISECS: 1000 × 60 × 60 ×
                // 24 = 86,400,000 ms, one day; createLoadIntent passes 0 to remove the limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // A cancel request, a cancelled loader or a cancelled expander all route to
                    // the CANCELLED_LOADING branch, even when a playlist was read.
                    if (!cancelRequested && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction(PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // A successful load replaces the shared playlist that expand and
                                // save requests use.
                                currentPlaylist = result;
                                outIntent.putExtra(EXTRA_FILENAME, filename);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                                broadcastManager.sendBroadcast(outIntent);
                            }
                        } else {
                            // Sent when loading ended without a playlist; its status can be STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                            // failure.
                            Intent outIntent = new Intent();
                            outIntent.setAction(PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra(EXTRA_STATUS, status.name());
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist last loaded, expanded or set, not from
                // a file.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist result = null;
                String playlistId = playlist.id;
                // Each extra names a string-array resource; missing extras default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag extra set to true and a filename
                // other than the empty string.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel flagged before work starts stops here without building an expander.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the current playlist's settings, options, metadata and extras
                            // onto the expander so the built playlist carries them over.
                            expander.settings = playlist.settings;
                            expander.options = playlist.options;
                            expander.metadata = playlist.metadata;
                            expander.extras = playlist.extras;

                            Playlist expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                            if (expandedPlaylist != null) {
                                result = expandedPlaylist;
                            }
                        }
                    }
                }
                // Cancellation is checked after expand returns, so a cancel during expansion
                // discards any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist before it replaces
                    // currentPlaylist and before the expanded broadcast.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcastManager.sendBroadcast(outIntent);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, moving
                    // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect without waiting behind the job running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels the expander and any loader that is
            // not saving.
            stopSelf();
        }
        // The superclass still queues the cancel intent, which onHandleIntent receives and leaves
        // without action.
        return super.onStartCommand(intent, flags, startId);
    }
}

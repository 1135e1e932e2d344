/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. Loaded and expanded playlists are also handed
 * to AudioService and stored in a static current-playlist slot that setCurrentPlaylist and
 * getCurrentPlaylist share with the rest of the app. Each status change is written to a field and
 * to private shared preferences, so the static status queries can read it from any context. A
 * CANCEL request arrives through onStartCommand on the main thread, which flags the running loader
 * or expander, and onHandleIntent checks those flags after loading or expanding.
 */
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
 * An {@link IntentService} subclass for loading, expanding and saving the playlist asynchronously.
 */
public class Radio103806_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.LOAD";
    /**
     * Like ACTION_LOAD, these action names are private, so createLoadIntent is the only builder of
     * a service intent in this class.
     */
    private static final String ACTION_EXPAND =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.CANCEL";
    
    // Broadcast status
    private static final String SUCCESS_MESSAGE_LOADED =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; its status extra tells why, for example STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String FAILURE_MESSAGE_NOT_LOADED =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String SUCCESS_MESSAGE_EXPANDED =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SUCCESS_MESSAGE_SAVED =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR_MESSAGE is the only public broadcast name, so receivers elsewhere can filter on it
     * directly; the other results are matched through getActionPrefix.
     */
    public static final String ERROR_MESSAGE =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.ERROR";

    // Intents and Broadcasts have various extra data items.
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix().
     */
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less disables the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager";

    private static final String STATUS =
            "STATUS";
    /**
     * Set in onCreate; broadcasts sent through LocalBroadcastManager stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    // For loading the playlist.
    private volatile Playlist.PlaylistLoader loader;

    // For asynchronously expanding the playlist.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy, which is how a cancel request reaches running work.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared, so later LOAD or EXPAND intents handled by the
     * same service instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Gets the prefix of the playlist manager's actions and broadcasts.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // All action and broadcast names above begin with this string, so a receiver can recognise
        // them by prefix.
        return "net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.";
    }

    /**
     * Creates an intent for {@link #ACTION_LOAD}.
     *
     * @param context the application context
     * @param filename the name of the playlist file to load
     * @return the service intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio103806_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so this load accepts a saved file of
        // any age; the one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an {@link IntentService}.  Invoked by the Android system
     */
    public Radio103806_PlaylistManager() {
        super("Radio103806_PlaylistManager");
    }

    /**
     * @param filename The name of the playlist file.
     * @param maxAgeMillisecs The maximum allowed age in milliseconds (no limit if not positive)
     *
     * @return the Playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can cancel it while load() runs.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, leaving it
                // as LOADING; onHandleIntent then reports it as cancelled or not loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Worked example: with maxAgeMillisecs 86,400,000 and a timestamp 1,000 ms before
                // now, the age is 1,000 and the playlist is FRESH. A file two days old gives
                // 172,800,000 and is STALE, so null is returned. A timestamp later than now gives
                // a negative age, which also counts as STALE when a limit is set.
                long ageMillisecs = now - loader.timestamp;
                if  ( (maxAgeMillisecs <= 0) ||
                        (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it as
                    // current or broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the status of the PlaylistManager.
     *
     * @param context The context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than a service field, so callers without a service
        // instance can still see the last status written by setStatus; UNKNOWN is returned when
        // nothing was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts the {@link #ERROR_MESSAGE}.
     *
     * @param filename The filename.  This parameter may be null or empty.
     * @param playlistId The id for the playlist.  This parameter may be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_MESSAGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sets the current playlist.
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio103806_PlaylistManager.currentPlaylist =  playlist;
    }

    /**
     * Save the playlist.
     *
     * @param playlist The playlist
     * @param filename The filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, ends the save at once as ERROR_SAVING, with
        // the filename echoed when present.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist, so a later cancel targets
        // the save; onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            // SAVED is set only after save() returns without an IOException, and the success
            // broadcast follows it.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the success message
            Intent broadcast = new Intent();
            broadcast.setAction(SUCCESS_MESSAGE_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sets the status of the PlaylistManager.
     *
     * @param status The status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts built on this thread use the new status. commit()
        // writes synchronously, so getStatus sees the value as soon as this returns.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get whether the playlist is expanding.
     *
     * @param context The context
     * @return {@code True} if the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // These three checks read the persisted status, so they report what the worker thread last
        // stored, not the state of a particular service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Get whether the playlist is loading or expanding.
     *
     * @param context The context
     * @return {@code True} if the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the playlist is saving or expanding.
     *
     * @param context The context
     * @return {@code True} if the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the write can finish; the
        // expander is cancelled in every state.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default, 86,400,000 ms, applies only when the sender left out the
                // max-age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null test, so a cancelled load is
                    // reported as CANCELLED_LOADING through ERROR_MESSAGE rather than as not
                    // loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        // Broadcast the not found
                        Intent broadcast = new Intent();
                        broadcast.setAction(FAILURE_MESSAGE_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // When loadPlaylist returned null, the status here is what it left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING for a failed loader.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);

                        return;
                    }

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(SUCCESS_MESSAGE_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the success broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        Radio103806_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without attempting a
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current, set by an earlier load, a
                // previous expansion or setCurrentPlaylist.
                Playlist original = Radio103806_PlaylistManager.currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expansion so the error broadcast can name the playlist
                // even when no expanded playlist is built.
                String playlistId = original.id;
                // All four array ids must be supplied: with the default of 0, getStringArray
                // throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING set,
                // save is then true, and savePlaylist rejects the null name as ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the original id and title, and the four
                        // source fields are copied so it refers to the same sources.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.fileSource = original.fileSource;
                            expander.titleSource = original.titleSource;
                            expander.descriptionSource = original.descriptionSource;
                            expander.trackTypeSource = original.trackTypeSource;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // onStartCommand may cancel the expander while expand() runs, so this is checked
                // before a playlist is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is stored before AudioService and receivers are told, and before
                    // any save changes the status to SAVING or later.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(SUCCESS_MESSAGE_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio103806_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving happens after the expanded broadcast on the same worker thread, so a
                    // SAVED or error broadcast always follows it.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the null checks in savePlaylist, which may replace it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio103806_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The worker thread handles one intent at a time, so CANCEL must act here on the main
            // thread to interrupt the intent already running. Because super.onStartCommand still
            // queues it, onHandleIntent later receives it and does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling whatever the flags above did not reach.
                stopSelf();
            }
        }
        // Passing every intent to IntentService is what queues it for onHandleIntent and fixes the
        // restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording the latest status name in private
 * shared preferences, so other components can poll progress through the static helpers. A load
 * reads a file through a Playlist.PlaylistLoader, checks its age and publishes the result as the
 * process-wide current playlist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's metadata, optionally saving it afterwards, and a save writes the
 * current playlist to a file. Cancel requests are handled in onStartCommand on the main thread,
 * which sets volatile flags and cancels the active loader or expander while the worker thread is
 * busy. Expand and save both read the static current playlist, so they rely on an earlier load or
 * expand having stored one.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>Activities should subscribe to the following broadcasts by PlaylistManager:</p>
 * <ul>
 * <li><p><code>net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_LOADED</code>
 * -- Playlist successfully loaded from a file</p>
 * <p>Intent extras:</p>
 * <ul>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME -- name of file containing the playlist</li>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID -- ID of loaded playlist</li>
 * </ul>
 * </li>
 * <li><p><code>net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>
 * -- Playlist could not be loaded</p>
 * <p>Intent extras:</p>
 * <ul>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME</li>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS --
 * name of the {@link PlaylistStatus}</li>
 * </ul>
 * </li>
 * <li><p><code>net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code>
 * -- Playlist was successfully expanded</p>
 * <p>Intent extras:</p>
 * <ul>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID</li>
 * </ul>
 * </li>
 * <li><p><code>net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_SAVED</code>
 * -- Playlist was successfully saved to a file</p>
 * <p>Intent extras:</p>
 * <ul>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME -- name of the file which the playlist was saved to</li>
 * </ul>
 * </li>
 * <li><p><code>net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.ERROR</code>
 * -- an error occurred or the task was cancelled while loading, expanding or saving the playlist</p>
 * <p>Intent extras:</p>
 * <ul>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME (only for loading and saving)</li>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID (only for expanding)</li>
 * <li>net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS --
 * name of the {@link PlaylistStatus}</li>
 * </ul>
 * </li>
 * </ul>
 */
public class Radio103811_PlaylistManager extends IntentService {

    /**
     * Holds only the "STATUS" key, written by setStatus and read by readStatus; because it is
     * persisted, readers still see the last status after the service has stopped.
     */
    private static final String PREFERENCES_FILE_NAME = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager";

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a prefix without "Radio103811", unlike the action and broadcast names, so
     * receivers must use exactly these strings.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist; when the extra is absent the
     * load defaults to 86400000 ms, that is 24 * 60 * 60 * 1000, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is replaced on the worker thread after
     * a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
     * on the main thread, read them to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so the STATUS extra reflects whatever was set just before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not cleared anywhere here, so any later load or expand
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio103811_PlaylistManager() {
        super("Radio103811_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a load started through this intent accepts a playlist file of any
     * age and never reports STALE.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Radio103811_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the instance field, so any component can
     * call them without a reference to a running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Radio103811_PlaylistManager.readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Radio103811_PlaylistManager.readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Radio103811_PlaylistManager.readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so by the time a broadcast that follows a setStatus call is
     * sent, readStatus already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of the action and broadcast names, but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (final Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this
        // process see them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not saving, stop the playlist loader
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Stop the expansion if it is still going on
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is still working on an earlier request; the cancel
        // intent is still queued by super and ignored in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This service started asynchronously with work items to do.
     * @param intent  Intent with data necessary to complete the work asynchronously.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename reports ERROR_LOADING; with null the error broadcast
                // carries no FILENAME extra, since broadcastError skips null values.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // True when the new loader or an expander left over from an earlier expand in
                    // this instance reports cancellation.
                    final boolean loadingOrExpanding =
                            (this.loader != null && this.loader.isCancelled()) ||
                                    (this.expander != null && this.expander.isCancelled());
                    // Cancellation takes priority over the result: even a loaded playlist is
                    // dropped, current playlist is unchanged and CANCELLED_LOADING is broadcast.
                    if (cancelled || loadingOrExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers calling getCurrentPlaylist already see the loaded
                                // one.
                                setCurrentPlaylist(p);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                this.broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            // Playlist could not be loaded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = getCurrentPlaylist();
                if (p != null) {
                    Playlist expandedPlaylist = null;
                    final String oldPlaylistId = p.id;
                    // All four resource IDs must be supplied; an absent extra yields 0, which is
                    // not a valid resource ID, and Resources.getStringArray then throws
                    // NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save; a null filename passes this
                    // test, and savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checking the flag before touching resources means a cancelled instance
                    // builds nothing and reports the current playlist's ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the base URL, album, artist and image URL are copied so the expanded
                            // playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] tracktypes = res.getStringArray(trackTypesResId);
                                this.expander.baseUrl = p.baseUrl;
                                this.expander.album = p.album;
                                this.expander.artist = p.artist;
                                this.expander.imageUrl = p.imageUrl;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand() runs is only noticed here after it
                    // returns; the built playlist is then discarded and the old ID reported.
                    final boolean expanding = this.expander != null && this.expander.isCancelled();
                    if (expanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The success broadcast carries the expanded playlist's ID, while
                            // every error path in this branch reports the ID of the playlist that
                            // existed before.
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }

                        // Saving happens after PLAYLIST_EXPANDED is sent, so receivers see that
                        // broadcast first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or expanded in this process yet;
                    // the error broadcast then has neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no usable filename, savePlaylist ends in
                // ERROR_SAVING rather than writing anything.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, cancellation handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path; cancellation, loader failure, a stale file, a
     * missing file and I/O errors all give null, with the status set accordingly.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age of the stored timestamp.
                final long currentTimeMs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) return p;
                final long ageMillisecs = (currentTimeMs - this.loader.timestamp);
                // Example: with a max age of 86400000 and a stored timestamp 90000000 ms before
                // now, the age exceeds the limit, so STALE is set and null returned; a negative
                // age, meaning a timestamp in the future, is also treated as stale.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    p = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // as current and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(p);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * The playlist is wrapped in a loader stored in the shared field, which onDestroy leaves
     * running while the status is SAVING; a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        boolean isError = true;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                isError = false;
                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // isError stays true unless save() returned normally, so every failing path reaches this
        // single error report.
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the instance field, so callers set the status before calling;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(final String filename, final String oldPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose names start with the action prefix. A
 * load reads a stored playlist, an expand builds a larger playlist from four string-array
 * resources, and a save writes a playlist to a file. The static current playlist links the three:
 * load and expand replace it, while expand and save read it. Progress is kept both in the status
 * field and in private shared preferences, so other components can query it through the static
 * checks. Cancel requests arrive on the main thread through onStartCommand and set flags that the
 * worker checks.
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

public class Radio225605_PlaylistManager extends IntentService {

    /**
     * Common prefix for every action and broadcast name the service uses; actions append
     * "action.X" and broadcasts append "broadcast.X".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472735.Radio225605.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Both are held in fields so that onStartCommand and onDestroy, on the main thread, can cancel
     * the work the worker is doing.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Latest status on the worker side; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances; it is replaced after a successful load or expansion and read by
     * expand and save.
     */
    private static Playlist currentPlaylist;

    public Radio225605_PlaylistManager() {
        super("Radio225605_PlaylistManager");
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, so the stored playlist is
     * accepted however old it is; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(
                Radio225605_PlaylistManager.getActionPrefix() + "action.LOAD", null,
                context, Radio225605_PlaylistManager.class);
        ret.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
        ret.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Updates the field and writes the name with commit, which returns only after the write, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        Context context = this;
        SharedPreferences pref = context.getSharedPreferences(
                "net.mivorio.dev260045.app472735.Radio225605.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(
                "net.mivorio.dev260045.app472735.Radio225605.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN; a stored value is parsed by valueOf, which
        // expects a constant name as written by setStatus.
        if (pref != null && pref.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Radio225605_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the request failed, so every caller sets status
        // before calling.
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist or null. A null result leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING), except when the loader is cancelled or has failed, which leaves
     * status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxStaleMilliSecs) {

        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return newPlaylist;

        try {
            // The clock is read before loading, so time spent inside load does not count toward
            // the playlist's age.
            final long nowInMilliSecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return newPlaylist;
            }

            final long elapsedMilliSecs = nowInMilliSecs - playlistLoader.timestamp;
           // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the result
           // is STALE and null. A negative elapsed time, meaning a timestamp in the future, also
           // counts as stale. With a max age of 0 this branch is never taken.
           if (maxStaleMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxStaleMilliSecs)) {
                // the stored playlist is older than the allowed age
                status = PlaylistStatus.STALE;
                setStatus(status);
            } else {
                newPlaylist = playlistLoader.getPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
               // AudioService learns of the new playlist before onHandleIntent broadcasts it.
               AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch (FileNotFoundException fnfe) {
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        return newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, so only a load is cancelled here; an expansion is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // call to cancel processing
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // call to cancel processing
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Asynchronously service queue of caller requests
     *
     * @param intent kind of request
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((Radio225605_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

            // From here status is LOADING; if loadPlaylist returns null because the loader failed,
            // it stays LOADING and that name is sent in the not-loaded broadcast.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the default is 86,400,000 ms, which is one day.
            final long maxStaleMilliSecs = intent.getLongExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || filename.equals("")) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxStaleMilliSecs);
            // Cancellation is checked after the load returns, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist came back, and the current playlist is not
            // replaced.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                //cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio225605_PlaylistManager.getActionPrefix()
                        + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio225605_PlaylistManager.getActionPrefix()
                        + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast goes out, so receivers
                // that call getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }

        // playlist expansion actions
        if ((Radio225605_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

            // Expansion works on the current playlist, so a load must have succeeded earlier;
            // otherwise ERROR_EXPANDING is reported.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each of the four id extras must name a string-array resource, because the default 0
            // names none.
            final int filesResId = intent.getIntExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpansion = !"".equals(filename)
                    && intent.getBooleanExtra(
                            "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Playlist expanded;
            if (cancelled) {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {

                final Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and title and copies its
                    // creator, artwork, description and properties, so the expanded playlist keeps
                    // them.
                    this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {

                        final String[] fileNames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] stationTypes =
                                resources.getStringArray(trackTypesResId);
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.description = playlist.description;
                        playlistExpander.properties = playlist.properties;
                        expanded = playlistExpander.expand(
                                fileNames, titles, descriptions, stationTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // The expander may be cancelled from onStartCommand while expand runs, so its flag is
            // checked before the result is used.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                //cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio225605_PlaylistManager.getActionPrefix()
                        + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes current before the broadcast and before the
                // optional save, which writes this same playlist.
                currentPlaylist = expanded;
                broadcastIntent.putExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpansion) {
                savePlaylist(expanded, filename);
            }
            return;
        }
        if ((Radio225605_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
            // Saves whichever playlist is current when the worker reaches this request, not the
            // one that was current when the request was sent.
            savePlaylist(Radio225605_PlaylistManager.getCurrentPlaylist(), filename);
            return;
        }
        // onStartCommand also passes a cancel intent on to the queue, so it ends up here, where
        // nothing is left to do.
        if ((Radio225605_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Each of these inputs sets ERROR_SAVING and broadcasts an error, which carries the
        // filename only if it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING keeps onDestroy from cancelling this loader, and storing it in the field still
        // lets a cancel request mark it CANCELLED.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is set only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio225605_PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if ((Radio225605_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // call to cancel processing
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // call to cancel processing
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

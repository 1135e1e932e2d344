/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intents
 * whose action names share one prefix, and reports each outcome through local broadcasts. Each job
 * records its progress as a PlaylistStatus, kept both in a field and in private shared
 * preferences, so the static query helpers can read it without a service instance. A successful
 * load or expansion replaces the process-wide current playlist, which expansion and saving then
 * use as their input, so a load or setCurrentPlaylist must come before an EXPAND or SAVE intent.
 * Cancellation is taken on the main thread in onStartCommand and checked by the worker after each
 * long step.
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
 * As an IntentService, queued intents reach onHandleIntent one after another on a single worker
 * thread, while onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields
 * below carry state between those two threads.
 */
public class Radio103881_PlaylistManager extends IntentService {
// ==================================================================================================
// STATIC DATA
// ==================================================================================================

    private static Playlist currentPlaylist;

// ==================================================================================================
// INSTANCE DATA
// ==================================================================================================

    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and the expander are replaced for each job and kept in fields so that
     * cancellation from the main thread can reach whichever one is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this flag, on the main thread; the worker reads it between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus and starts as UNKNOWN; broadcasts read this copy,
     * while other components read the persisted one through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// ==================================================================================================
// CONSTRUCTORS
// ==================================================================================================

	public Radio103881_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Radio103881_PlaylistManager");
	}

// ==================================================================================================
// STATIC METHODS
// ==================================================================================================

    static Intent createLoadIntent(Context context, String filename) {
        // The action is built from getActionPrefix, so it equals the LOAD action checked in
        // onHandleIntent. A max age of 0 makes loadPlaylist accept a saved playlist of any age,
        // whereas a LOAD intent without this extra falls back to one day.
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio103881_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component that holds a
     * context; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Replaces the process-wide playlist that EXPAND and SAVE jobs take as input; it lives in a
     * static field, so it outlasts any one service instance.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio103881_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers re-read shared preferences on every call, so each answer reflects the latest
     * committed setStatus, including one made by a running worker.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

// ==================================================================================================
// PUBLIC INSTANCE METHODS
// ==================================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // All results go through this local manager, so only receivers registered in this app
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written rather than one being read, so
        // it is left alone; a pending or running load is marked cancelled so it can stop early.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because onStartCommand runs at once
        // on the main thread, while onHandleIntent would only see the intent after the current job
        // finished. Setting the flag and the loader and expander states lets the running job
        // notice at its next check.
        if (intent != null) {
            String action = intent.getAction();
            if (("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to IntentService to be queued; the queued
        // CANCEL then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

// ==================================================================================================
// PROTECTED INSTANCE METHODS
// ==================================================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is committed before any file access, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the result: even a fully loaded playlist
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A null or empty filename is reported without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current before the broadcast, so receivers that
                    // call getCurrentPlaylist on PLAYLIST_LOADED see it.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the current playlist, and its id is kept in playlistId,
                // so error broadcasts name the playlist that was being expanded.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
                    // A save is requested only when the extra is true and the filename is not
                    // empty; a null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Metadata is copied from the current playlist, so the expanded
                                // one keeps its description, author, category and artwork; only
                                // its tracks come from the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns because a CANCEL can reach the expander from
                    // the main thread while expand runs; a cancelled expansion is reported as such
                    // even if a playlist was built.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same job after the EXPANDED broadcast and moves the
                        // status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this job runs, which may be newer than
                // the one current when the intent was sent.
                savePlaylist(currentPlaylist, filename);
            }
            else if (("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.action.CANCEL").equals(action)) {
                /* Doing nothing, here, because cancelling is already handled in onStartCommand() */
			}
		}
	}

// ==================================================================================================
// PRIVATE INSTANCE METHODS
// ==================================================================================================

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which job failed and how, for example
        // CANCELLED_EXPANDING versus ERROR_EXPANDING.
        broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        // The new loader is stored in the field before loading starts so that onStartCommand and
        // onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, which exceeds the limit, so the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is treated as
                    // stale too.
                    long age = now - loader.timestamp;
                    // A non-positive maxAge accepts a playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is built from the loader only after the age check passes, so
                    // AudioService is told only about a fresh one.
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the broader IOException: a missing file
            // becomes NOT_FOUND, while any other read failure becomes ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist audioPlaylist, String filename) {
        boolean errorSaving = false;

        // A null playlist, or a null or empty filename, skips writing and goes straight to
        // ERROR_SAVING.
        if (audioPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one that wraps the playlist is the case onDestroy leaves
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(audioPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here skips the error branch below, which runs only when
                    // errorSaving is set.
                    return;
                } catch (IOException e) {
                    errorSaving = true;
                    e.printStackTrace();
                }
            }
        } else {
            errorSaving = true;
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus persistentStatus) {
        // The field is set first so that a broadcast sent right after reads the new name.
        status = persistentStatus;
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app472735.Radio103881.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", persistentStatus.name());
                // commit writes synchronously on the worker thread, so by the time a broadcast is
                // sent the persisted status already matches it, and readStatus called from a
                // receiver agrees.
                editor.commit();
            }
        }
    }

}

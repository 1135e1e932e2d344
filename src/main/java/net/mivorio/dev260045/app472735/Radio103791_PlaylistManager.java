/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Cancel requests are acted on in onStartCommand on
 * the main thread: it sets the cancelled flag and signals the active loader or expander while the
 * worker may still be busy. Every status change goes through setStatus, which persists the status
 * name to private shared preferences, so the static readStatus helpers can check progress from any
 * context. The loaded or expanded playlist is kept in a static field that expand reads as its
 * source, so a load must succeed before an expand finds anything to work on.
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
 * The name passed to the superclass constructor below names the worker thread that runs
 * onHandleIntent.
 */
public class Radio103791_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this base; receivers and senders elsewhere must
	 * use these exact strings.
	 */
	private static final String PACKAGE_NAME = "net.mivorio.dev260045.app472735.Radio103791";
    private static final String ACTION_BASE = PACKAGE_NAME + ".PlaylistManager";
    // Extras use a base without the "Radio103791" part
    private static final String EXTRA_BASE = "net.mivorio.dev260045.app472735.PlaylistManager";
    private static final String STATUS_EXTRA = EXTRA_BASE + ".extra.STATUS";
    private static final String ACTION_LOAD = ACTION_BASE + ".action." + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action." + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action." + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action." + "CANCEL";
    /**
     * Results go out only through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String BROADCAST_BASE = PACKAGE_NAME + ".PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "." + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "." + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "." + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "." + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "." + "ERROR";

    private static final String FILENAME_EXTRA = EXTRA_BASE + ".extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance, which is destroyed once its queue is
     * empty, and is shared with other code through the accessors below.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcasts copy this field's current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent on the main thread and read by the worker; nothing in this class
     * clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    public Radio103791_PlaylistManager() {
        super("Radio103791_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that an in-progress write is not abandoned;
        // otherwise a pending or running loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, because an expansion can also lead to a
        // save.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a load request with no staleness limit, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio103791_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of zero disables the staleness check when loading
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Gives the prefix shared by all four action names, so a caller can recognise any of this
     * service's actions with startsWith.
     */
    public static String getActionPrefix() {
    	return ACTION_BASE + ".";
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // With no extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
                // intents from createLoadIntent always carry 0, so only intents built elsewhere
                // get this default.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000L * 60L * 60L * 24L);
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancelled loader makes the whole load cancelled. loadPlaylist returns null
                    // in that case.
                    boolean loaderCancelled = playlistLoader != null && playlistLoader.isCancelled();
                    boolean expanderCancelled = playlistExpander != null && playlistExpander.isCancelled();
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still reported as cancelled if a cancel arrived meanwhile.
                    if (cancelled || loaderCancelled || expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME_EXTRA, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The broadcast status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(STATUS_EXTRA, status.name());
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
                // source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0, which is not a valid resource id, so
                    // callers must supply all four arrays.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				    // A cancel that arrived before expansion began ends the request here, with no
				    // expander created.
				    if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, sourcePlaylist.id);
			            return;
				    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                             sourcePlaylist.title);
                            if (playlistExpander != null) {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypeNames = resources.getStringArray(trackTypesResId);
	                            // The expander copies the source's folder, items, kind and flags
	                            // before adding entries from the four parallel resource arrays.
	                            playlistExpander.folder = sourcePlaylist.folder;
	                            playlistExpander.items = sourcePlaylist.items;
	                            playlistExpander.kind = sourcePlaylist.kind;
	                            playlistExpander.flags = sourcePlaylist.flags;
	                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                	}
                    // The expander is checked after expand returns, so a cancel during expansion
                    // wins even though a playlist was built.
                    boolean expanderCancelled = playlistExpander != null && playlistExpander.isCancelled();
                    if (expanderCancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
                    } else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService gets the expanded playlist, which also becomes
	                    // currentPlaylist.
	                    AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // The save runs on the same worker thread, so it finishes before the next
                        // queued intent starts.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent runs; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns normally in every case. Success sets SAVED and broadcasts the filename; a null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast. The loader is kept in the field so that a cancel intent can reach it while
     * the save is running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
            	return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and passed the age
     * check, setting the status for each outcome; otherwise it returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured against when the request
                // started, not when the file was read.
                final long now = System.currentTimeMillis();
                playlistLoader.load(Radio103791_PlaylistManager.this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                final long age = now - playlistLoader.timestamp;
                // Example: max age 500 ms and a stored timestamp 1,000 ms before now give an age
                // of 1,000, which is over the limit, so the result is STALE. A timestamp in the
                // future gives a negative age, which is also stale, and a limit of 0 or less turns
                // the check off.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(Radio103791_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists; stale, missing and failed loads
                // never reach it.
                AudioService.onPlaylistLoaded(playlist);
                return  playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is updated first so that broadcasts built afterwards carry the new status; commit
     * writes synchronously, so readStatus called elsewhere sees the new value as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into a
     * constant with valueOf, so it must match an enum constant exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
               status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The status extra comes from the field, so every caller sets the status before calling this;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            loadedIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(loadedIntent);
    }

	/**
	 * These helpers read the persisted status rather than a service instance, so they work even
	 * when no instance exists, and they report the last status any run stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so the flag and the loader and expander signals
                // take effect while the worker is still busy with an earlier intent.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when onHandleIntent reaches it, it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }	
}

/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one request at a time, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the intent action: loadPlaylist and savePlaylist hand file work to
 * Playlist.PlaylistLoader, while expansion uses Playlist.PlaylistExpander. Each step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences so the static
 * isLoading, isExpanding and isSaving helpers can read it from any context. The static
 * currentPlaylist carries the result of a load into later expand and save requests, so those act
 * on whatever a prior load, expand or setCurrentPlaylist left there. Cancel requests arrive on the
 * main thread in onStartCommand and reach the worker through volatile fields.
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
 * A custom {@link IntentService} that handles asynchronous background requests to
 * load, expand and save playlists.
 */
public class Radio103801_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names are built from this prefix, but the EXTRA_ keys below use a
	 * different prefix, so receivers should match the constants themselves rather than rebuild the
	 * strings.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.";
	}
	
    /**
     * Static initializers run in textual order, so this must stay above the ACTION_ constants that
     * concatenate it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    /**
     * A cancel request takes effect in onStartCommand before it is queued, so it can interrupt
     * work already running on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String EXTRA_STATUS                 = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME               = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID            = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A zero or negative value turns off the age check in loadPlaylist; an absent value defaults
     * to one day in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID           = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand action, and only when the FILENAME extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_NAMESPACE = getActionPrefix() + "broadcast.";
    static final String BROADCAST_ERROR           = BROADCAST_NAMESPACE + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_NAMESPACE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_NAMESPACE + "PLAYLIST_SAVED";
    
    /**
     * Shared-preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app472735.Radio103801.PlaylistManager";
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile  Playlist.PlaylistLoader loader;
    private volatile  Playlist.PlaylistExpander expander;
    private           LocalBroadcastManager broadcaster;
    private           volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is visible to callers through
     * getCurrentPlaylist after the service stops.
     */
    private static    Playlist currentPlaylist;
    
    /**
     * Creates the service with a named worker thread.
     */
    public Radio103801_PlaylistManager() {
        super("Radio103801_PlaylistManager");
    }
    
    /**
     * Creates an intent that asks this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio103801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age means a load started through this intent never reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable; only the stale and exception paths set a status, so a plain failure leaves the
     * status at LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can mark this loader
        // cancelled while load is running.
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
			    long startLoadTime = System.currentTimeMillis();
			    loader.load (this, filename);
			    if (loader.isCancelled() || loader.hasFailed()) {
			        return null;
			    }
				// Age is measured from the start of this load, not its end. For example, a start
				// of 90,000,000 ms and a timestamp of 3,000,000 ms give an age of 87,000,000 ms,
				// which exceeds the one-day default of 86,400,000 ms and reports STALE.
				long ageMilliseconds = startLoadTime - loader.timestamp;
				// A negative age, a timestamp later than the load start, also counts as stale
				// whenever an age limit is in force.
				if ( (maxAgeMilliseconds > 0) && ( (ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds) ) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist (this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded (playlist);
			} catch (FileNotFoundException error) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
			    error.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
		// A null or empty filename, or no playlist, skips the save and falls through to the
		// ERROR_SAVING branch below.
		if ( (playlist != null) && ( (filename != null) && (!"".equals(filename)) ) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				    // Tell any potential listeners about completion.
					final Intent finishedIntent = new Intent();
					finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					finishedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(finishedIntent);
				} catch (IOException error) {
				    error.printStackTrace();
				}
			}
        }
        // Reached both for rejected input and for an IOException from save; in either case the
        // error broadcast carries the filename, which may be null.
        if (saved == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
   
    /**
     * Returns the status last stored in the shared preferences,
     * or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// Stays UNKNOWN when nothing has been stored yet.
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Restore value from SharedPreferences
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                // Enum.valueOf throws IllegalArgumentException if the stored name matches no
                // constant.
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }    	
    	return playlistStatus;
    }
    
    /**
     * Every status change goes through here so the in-memory field and the persisted copy stay
     * equal.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
		// Save value in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
    }
    
    /**
     * Reports the current status field, so callers must call setStatus before this to send the
     * right status.
     */
    private void broadcastError(String filename, String playlistId) {
		// Broadcast error status info to any potential listeners.
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(statusIntent);	    	
    }
    
    /**
     * A convenience method to return the last playlist created in memory.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * A convenience method to set the playlist currently held in memory.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A convenience method call to determine if static data collection is in progress
     * in response to a request to asynchronously load a playlist and/or expand tracks.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	// Reads the persisted status, so it works from any ContextWrapper without access to the
    	// service instance.
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ( (status == PlaylistStatus.LOADING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }
    
    /**
     * A convenience method call to determine if static data collection is in progress
     * in response to a request to asynchronously expand a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A convenience method call to determine if static data collection is in progress
     * in response to a request to save a playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// Also returns true while expanding, because an expand may end in a save when
    	// SAVE_AFTER_EXPANDING is set.
    	return ( (status == PlaylistStatus.SAVING) ||
    			 (status == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a loader that is still running or pending
    	// gets marked cancelled.
    	if ( (status != PlaylistStatus.SAVING) && (loader != null) ) {
    		if ( (loader.isRunning()) || (loader.isPending()) ) {
    			// Cancel loading that is still in progress.
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ( (expander != null) && ( (expander.isRunning()) || (expander.isPending()) ) ) {
			expander.cancel();
    	}
        super.onDestroy();
    }
    
    /**
     * Handles load, expand and save requests on the worker thread.
     * Cancel requests are handled in {@link #onStartCommand(Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to zero.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if ( (filename != null) && (!"".equals(filename)) ) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
                 }
                 // Checked after loading returns, so a cancel that arrives mid-load reports
                 // CANCELLED_LOADING rather than NOT_LOADED.
                 if ( (cancelled) ||
                 	  ( (loader != null) && (loader.isCancelled()) ) ||
                 	  ( (expander != null) && (expander.isCancelled()) ) ) {
                 	setStatus(PlaylistStatus.CANCELLED_LOADING);
   					broadcastError(filename, null);
                	return;
                 }

                 if (playlist != null) {
                    if (playlist != null) {
                        // Notify any potential listeners about completion.
                        final Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current one before listeners hear
                        // about it, so a receiver can call getCurrentPlaylist at once.
                        currentPlaylist = playlist;
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(finishedIntent);
                    }
                 } else {
                     final Intent finishedIntent = new Intent();
                     finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells listeners why nothing loaded, such as STALE or NOT_FOUND,
                     // or LOADING when the loader failed or was cancelled without raising an
                     // exception.
                     finishedIntent.putExtra(EXTRA_STATUS, status.name());
                     finishedIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(finishedIntent);
                 }
            } else if (ACTION_EXPAND.equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               Playlist current = currentPlaylist;
               if (current != null) {
                  String playlistId = current.id;
                  // Each resource id defaults to 0, which is not a valid resource id, so
                  // getStringArray throws Resources.NotFoundException if a caller omits one.
                  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  String filename = intent.getStringExtra(EXTRA_FILENAME);
                  boolean saveAfterExpanding = false;
                  // A null filename passes this test, and then savePlaylist rejects it and
                  // broadcasts a save error.
                  if (!"".equals(filename)) {
               	      saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                  }
                  Playlist playlist = null;
                  if (cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, current.id);
                      return;
                  } else if (current != null) {
                     Resources res = getResources();
                     if (res != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // next lines copy its creator, info, annotation and image, so the expanded
                        // playlist keeps that metadata.
                        expander = new Playlist.PlaylistExpander (current.id, current.title);
                        if (expander != null) {
                           String[] fileUris = res.getStringArray (filesResId);
                           String[] titles = res.getStringArray (titlesResId);
                           String[] descriptions = res.getStringArray (descriptionsResId);
                           String[] trackTypes = res.getStringArray (trackTypesResId);
                           expander.creator = current.creator;
                           expander.info = current.info;
                           expander.annotation = current.annotation;
                           expander.image = current.image;
                           // The four arrays are passed to expand in the same order as they are
                           // read here.
                           playlist = expander.expand(fileUris, titles, descriptions, trackTypes)
                                               .build();
                        }
                     }
                  }

                  // The expander may have been cancelled from onStartCommand during expand, in
                  // which case any built playlist is discarded and not published.
                  if ( (expander != null) && (expander.isCancelled()) ) {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  } else {
                     if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded (playlist);

                        // Notify any potential listeners about completion.
                        final Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // On success the expanded playlist replaces the current one, so a later
                        // SAVE request writes the expanded version.
                        currentPlaylist = playlist;
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(finishedIntent);

                        if (saveAfterExpanding) {
                	       // The save runs after the EXPANDED broadcast, so listeners receive
                	       // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                	       savePlaylist(playlist, filename);
                        }
                     } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                     }
                  }
               } else {
                  // Reached when no playlist has been loaded or set yet; the error broadcast then
                  // carries neither filename nor id.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }
            } else if (ACTION_SAVE.equals(action)) {
               setStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saves the shared current playlist; if none is set, savePlaylist reports
               // ERROR_SAVING.
               Playlist playlist = currentPlaylist;
               savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the worker sees the intent, which lets it
				// interrupt a request already in progress.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stops the service after flagging cancellation; onDestroy then applies the same
				// cancel steps to any loader or expander still active.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

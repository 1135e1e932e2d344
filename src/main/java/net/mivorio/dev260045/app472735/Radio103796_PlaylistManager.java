package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class <code>Radio103796_PlaylistManager</code> responds to
 * intents to load, expand and save playlists. This service
 * handles all playlist requests synchronously, which prevents
 * pile-ups of playlist requests.
 */
public class Radio103796_PlaylistManager extends IntentService {
	/**
	 * Mirrored into shared preferences by setStatus so other components can read it. Volatile
	 * because onDestroy and onStartCommand run on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE both work on it, and
	 * it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
     * class resets it, so later intents handled by the same instance also see it.
     */
    private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio103796_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio103796_PlaylistManager");
	}

	/**
	 * The prefix used before the name of actions in the start
	 * intent and the results intent.
	 */
	public static String getActionPrefix() {
		// onHandleIntent and onStartCommand compare against the full action strings written out,
		// so they must stay equal to this prefix plus "action.LOAD" and so on. Extras use a
		// different prefix without "Radio103796".
		return "net.mivorio.dev260045.app472735.Radio103796.PlaylistManager.";
	}

	/**
	 * Creates an intent for <code>Radio103796_PlaylistManager</code>
	 * that will tell it to load name file into memory.
	 *
	 * @param context  Context to create intent from
	 * @param name file to use when loading
	 * @return an Intent for <code>Radio103796_PlaylistManager</code>
	 */
	static Intent createLoadIntent(Context context, String name) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio103796_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", name);
		// A max age of 0 makes loadPlaylist skip the staleness check. Without this extra,
		// onHandleIntent falls back to 24 hours.
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load the playlist.
	 * 
	 * @param name the filename to use when loading
	 * @param maxAgeMilliSecs if playlist on disk is older than that,
	 *        return null.
	 * 
	 * @return the in-memory <code>Playlist</code> loaded.
	 */
	private Playlist loadPlaylist(String name, long maxAgeMilliSecs) {
		Playlist result = null;		
		loader = new Playlist.PlaylistLoader();
		if(loader == null) { return result; }
		
		try {
             // Taken before open, so the age is measured from when the request started, not from
             // when the file finished opening.
             long now = System.currentTimeMillis();
			 loader.load(this,name);
             // Returns without changing the status, so the caller still sees LOADING.
             if(loader.isCancelled() || loader.hasFailed()) {
                return result;
             }
             long age = now - loader.timestamp;
             // Only checked when a positive max age is given. A timestamp in the future (negative
             // age) also counts as stale. For example, with a max age of 86,400,000 and a file
             // saved 25 hours ago, the age is 90,000,000, so the result is STALE and null.
             if((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                 setStatus(PlaylistStatus.STALE);
				 return null;
			 }
             result = loader.getPlaylist(this);
             setStatus(PlaylistStatus.FRESH);

             // AudioService is told before cancellation is checked and before the PLAYLIST_LOADED
             // broadcast in onHandleIntent.
             AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;		
	}

	/**
	 * Read in the playlist status from the shared preferences.
	 * This version is provided for calling from outside the
	 * Service.
	 * 
	 * @return the status of the last save/load/expand operation
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
      	cw.getSharedPreferences("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager", MODE_PRIVATE);

		if ((settings != null ) && (settings.contains("STATUS"))) {
			// The stored string must be a PlaylistStatus constant name; Enum.valueOf throws
			// otherwise.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * If there is an error, let the main activity know by broadcasting an
	 * ERROR intent.
	 */
	private void broadcastError(String name, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current value of status, so callers set the status before calling this.
		broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
		if(name != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", name);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    /**
     * Save the playlist and set our status appropriately.
     *
     * @param name name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String name) {
        // A null playlist or a null or empty name leaves this false, which produces ERROR_SAVING
        // and an error broadcast.
        boolean saved = false;
        try {
        	if(playlist != null) {
		        if((name != null) && !"".equals(name)) {
		            setStatus(PlaylistStatus.SAVING);
	
		            loader = new Playlist.PlaylistLoader(playlist);
		            if(loader == null) {
		                return;
		            }
		            loader.save(this,name);
		            saved = true;
		        }
        	}
        } catch (IOException e) {
            saved = false;
            e.printStackTrace();
        }
        if(saved) {
            // Let the world know that we saved the playlist
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", name);
    		broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(name, null);
        }
    }
    
    /**
     * The common code we use to set the status.
     * The idea here is that other threads can
     * query the status by looking it up in the
     * shared preferences - they might not be able 
     * to call methods on the  service class.
     * 
     * @param newStatus the PlaylistStatus we're switching to
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings =
        getSharedPreferences("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager", MODE_PRIVATE);
        if(settings != null ) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		// commit writes synchronously, so readStatus in another component sees the new
        		// value as soon as this returns.
        		editor.commit();
        	}
        }    	
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * True if a playlist is being expanded according to the current status data.
     *  
     * @param cw the ContextWrapper used to find the sharedPreferences
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper cw) {        
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }    

    /**
     * True if a playlist is being saved or expanded according to the current status data.
     *
     * @param cw the ContextWrapper used to find the sharedPreferences
     * @return true if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True if a playlist is being loaded or expanded according to the current status data.
     *
     * @param cw the ContextWrapper used to find the sharedPreferences
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }        
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) { // A running save is left to finish
            // Only a pending or running loader is cancelled; a finished one is left alone.
            if((loader != null) && (loader.isPending() || loader.isRunning())) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }		
		}
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            Playlist loadedPlaylist = null;
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager.action.LOAD".equals(action)) {
   				setStatus(PlaylistStatus.LOADING);
				final String name = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if ((name == null) || "".equals(name)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
					return;
				}
                loadedPlaylist = loadPlaylist(name, maxAge);
                // Cancellation is checked after loading finishes. A playlist loaded in the
                // meantime is dropped here and currentPlaylist is kept, although AudioService was
                // already told of it.
                if(cancelled
                   || ((loader != null) && loader.isCancelled())
                   || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(name, null);
                    return;
                }
                if(loadedPlaylist != null) {
                    // Let the world know that we loaded a new playlist
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", name);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Let the world know that no playlist was loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the
                    // loader was cancelled or failed.
                    broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
			} else if ("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // The expander works on the playlist instance
                // stored in currentPlaylist
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				// A missing id defaults to 0, which getStringArray cannot resolve, so callers
				// supply all four array ids.
				final int filesArrayId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				final int trackTypesArrayId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				final String name = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
				// A null name passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save =
				  (!"".equals(name)
				   && intent.getBooleanExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null ,playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
					final Resources styles = getResources();

                    if(styles != null) {
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
							playlistToExpand.title);
  						if((expander != null)) {
  							expander.description = playlistToExpand.description;
  							expander.owner = playlistToExpand.owner;
  							expander.category = playlistToExpand.category;
  							expander.artwork = playlistToExpand.artwork;
							result = expander.
                                       expand(styles.getStringArray(filesArrayId),
                                           styles.getStringArray(titlesArrayId),
                                           styles.getStringArray(descriptionsArrayId),
                                           styles.getStringArray(trackTypesArrayId)).
                                       build();
  					    }
                    }
				}
                // Checked before the result, so a cancelled expansion leaves currentPlaylist
                // unchanged.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistToExpand.id);
				} else if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded result, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        // Let the world know that we expanded a new playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
                        broadcastIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVED or ERROR_SAVING.
					if(save) { savePlaylist(result, name); }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistToExpand.id);
				}
			} else if ("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.Radio103796.PlaylistManager.action.CANCEL".equals(action)) {
        		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
        		// takes effect while the worker is still busy with an earlier intent.
        		cancelled = true;
				if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if(expander != null) { expander.cancel(); }
				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				stopSelf();
			}			
		}
		// The CANCEL intent is queued too and then ignored in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}

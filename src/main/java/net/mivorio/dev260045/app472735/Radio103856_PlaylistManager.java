/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Progress goes into a status that setStatus writes both to a field and to
 * SharedPreferences, and results go out as local broadcasts. Loading reads a file through
 * PlaylistLoader and checks its age. Expanding builds a new playlist from string-array resources
 * on top of the static currentPlaylist and can then save it. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps. The
 * static is/read helpers let other components query the persisted status.
 */
package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker,
 * which is why the shared fields below are volatile.
 */
public class Radio103856_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Static, so it outlives each service instance: load and expand replace it, save and expand
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never reset for this instance.
	 */
	private volatile boolean cancelled;

	public Radio103856_PlaylistManager() {
		super("Radio103856_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFileName) {
		Intent intent = new Intent(
				Radio103856_PlaylistManager.ACTION_LOAD, 
				null, 
				ctx, 
				Radio103856_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/*	===== Playlist loader / expander ==========================================================	*/
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist currentPlaylist) { 
		Radio103856_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable; for the last
	 * three the status tells which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				
				// Time is taken before loading, so the load's own duration is not counted in the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Returns without changing the status; onHandleIntent then checks for
				// cancellation.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
			
				long playlistAge = now - playlistLoader.timestamp;
				// With maxAgeMillis of one day (86,400,000) and a file stamped 90,000,000 ms ago
				// the age exceeds the limit, so the result is STALE. A timestamp in the future
				// gives a negative age and is also stale unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
				
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	/**
	 * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING with
	 * an error broadcast. An IOException is only logged before taking the same path.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		
		boolean saved = false;
		
		if (   playlist != null
			&& playlistFileName != null
			&& !"".equals(playlistFileName))		
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				
				try {
					playlistLoader.save(this, playlistFileName);
					saved = true;
				
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}				
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}			
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
        SharedPreferences prefs = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(KEY_STATUS, status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//	If status not currently known, check in shared preferences
        SharedPreferences prefs = ctx.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));	
        }
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(ctx);
		if (status != null) {
			expanding = status.equals(PlaylistStatus.EXPANDING);
		}
		return expanding;
	}
	
	/**
	 * True while a load or an expansion is recorded as in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean busy = false;
		PlaylistStatus status = readStatus(ctx);
		if (status != null) {
			busy =  status.equals(PlaylistStatus.LOADING) ||
					status.equals(PlaylistStatus.EXPANDING);
		}
		return busy;
	}
	
	/**
	 * True while a save or an expansion is recorded as in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean busy = false;
		PlaylistStatus status = readStatus(ctx);
		if (status != null) {
			busy =  status.equals(PlaylistStatus.SAVING) ||
					status.equals(PlaylistStatus.EXPANDING);
		}
		return busy;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left running during SAVING so a file write is not cut off; the expander is
	 * cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		
		//	Can't interrupt while saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Sends the current status name, so callers set the status first.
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();        
	        if (ACTION_LOAD.equals(action)) {
	        	
	        	setStatus(PlaylistStatus.LOADING);
	     		Playlist playlist = null;
	
	     		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Defaults to one day when the extra is absent; createLoadIntent always supplies
	    		// 0.
	    		long maxAgeMillis = 
	    				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		
	    		if (filename != null && !"".equals(filename)) {
	    			playlist = loadPlaylist(filename, maxAgeMillis);
	    			// The cancel flag or a cancelled loader or expander turns the result into
	    			// CANCELLED_LOADING, even if a playlist was read.
	    			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
	    					|| (playlistExpander != null && playlistExpander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
	    			}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		if (playlist != null) {
		    		if (playlist != null) {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Assigned before the broadcast so receivers calling getCurrentPlaylist
		    			// see the new playlist.
		    			currentPlaylist = playlist;
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
	    		}
	    		else {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Here the status is the reason for the failure, such as STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	    		}
	        }
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Reads the static once so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra leaves id 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int albumsResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion =
							"".equals(playlistFileName) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancel that arrived while the
					// intent was queued skips the expansion.
					if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = 
										resources.getStringArray(filesResId);
								String[] titles = 
										resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(albumsResId);
								// Carries the source playlist's metadata over to the expanded one.
								playlistExpander.description = playlist.description;
								playlistExpander.artworkUrl = playlist.artworkUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.genre = 
										playlist.genre;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel that came during expand() discards the built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the optional
							// save writes it out.
							currentPlaylist = expandedPlaylist;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	    	}
	        else if (ACTION_SAVE.equals(action)) {
	        	
	        	// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a null
	        	// currentPlaylist gives ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(
	        			currentPlaylist,
	        			intent.getStringExtra(EXTRA_FILENAME));
			}
	        else if (ACTION_CANCEL.equals(action)) {
	        	
	        	//	Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job the worker is
	 * still running. The cancel intent itself is passed on and is a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
            		// The loader's state is set directly, while the expander goes through
            		// cancel().
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// Ends the service after the current intent, dropping any intents still queued.
            	this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);	
    }
	
	/*	===== Resources ===========================================================================	*/
	
	final private static String FILENAME = "net.mivorio.dev260045.app472735.Radio103856.PlaylistManager";
	final private static String KEY_STATUS = "STATUS";
	
	final private static String PREFIX = "net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.";
	/**
	 * Extras use this shorter prefix, while actions and broadcasts use PREFIX.
	 */
	final private static String EXTRA_PREFIX = "net.mivorio.dev260045.app472735.PlaylistManager.";
	final private static String ACTION_LOAD = PREFIX + "action.LOAD";
	final private static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	final private static String ACTION_SAVE = PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	final private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	final private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	final private static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final private static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	final private static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * The action and broadcast constants are private, so outside code gets only this shared
	 * prefix.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
}

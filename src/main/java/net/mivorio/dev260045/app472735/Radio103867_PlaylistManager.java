/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers send intents with the ACTION_
 * strings. onHandleIntent dispatches them: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and the expand branch feeds string-array resources into a
 * Playlist.PlaylistExpander. The static currentPlaylist holds the shared result. A successful load
 * or expand replaces it, and expand and save read it, so a load must succeed before either of
 * them. Each step records its PlaylistStatus both in a field and in private shared preferences,
 * where the static helpers read it back without an instance. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Radio103867_PlaylistManager extends IntentService {
	/**
	 * Namespace for the action and broadcast strings; getPrefix exposes it to callers.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	/**
	 * The extra keys use their own namespace, which differs from PREFIX, so receivers must match
	 * these exact strings.
	 */
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent by broadcastError for each failure or cancellation. It carries EXTRA_STATUS and, when
	 * known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_ACTION_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status; setStatus also persists it so that readStatus can see it
	 * from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
	 * hence volatile. It holds whichever loader was used last, whether for loading or for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives each short-lived service instance; replaced after a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;	
	/**
	 * Set by a CANCEL intent; checked before load results are reported and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String SHARED_PREFS_FILE = "net.mivorio.dev260045.app472735.Radio103867.PlaylistManager";	
	
	public Radio103867_PlaylistManager() {		
		super("Radio103867_PlaylistManager");
	}
	
	/**
	 * Updates the field and writes the enum name under the key STATUS with commit(), which writes
	 * synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Like the two checks below, this consults the persisted status. It reflects the last step any
	 * instance recorded, not whether the service is running now.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus prevStatus = readStatus(context);
		return prevStatus == PlaylistStatus.LOADING || prevStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus prevStatus = readStatus(context);
		return prevStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus prevStatus = readStatus(context);
		return prevStatus == PlaylistStatus.SAVING || prevStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored. valueOf round-trips because setStatus, the
	 * only writer in this class, stores value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	
	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist, so a saved copy of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, net.mivorio.dev260045.app472735.Radio103867_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Tell the PlaylistLoader to cancel as well, but not while saving
		if ( (status != PlaylistStatus.SAVING) &&
			 (loader != null) &&
			 (loader.isPending() || loader.isRunning()) ) {
			// savePlaylist reuses the loader field, so while SAVING this loader is the one writing
			// the file.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		//Tell the PlaylistExpander to cancel as well		
		if ( (expander != null) &&
			 (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time in arrival order. A
		// CANCEL intent therefore reaches here only after onStartCommand has already set its
		// flags.
		if (intent != null) {			
			final String action = intent.getAction();
			
			//*** Load ***
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	//24 hours 
				
				if ( (filename == null) || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					//Cancelled here, in the loader or in the expander
					if ( cancelled || 
					     ((loader != null) && loader.isCancelled()) ||	
						 ((expander != null) && expander.isCancelled()) ) {
						
						// A cancelled load is reported as an error even if a playlist was
						// produced, and currentPlaylist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
					else if (playlist != null) {
						sendBroadcastOnPlaylistLoaded(playlist, filename);
					}
					else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported failure without
						// throwing.
						sendBroadcastOnPlaylistNotLoaded(status, filename);
					}
				}
			}
			
			//*** Expand ***
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;

				//keep a local copy
				final Playlist playlist = currentPlaylist;
				
				// Expanding needs a prior successful load; with no current playlist it fails at
				// once, with no id to report.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Captured before expanding so that error broadcasts can name the playlist.
				final String playlistId = playlist.id;
				
				//Resource IDs of the string arrays to expand from
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);			
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards also needs SAVE_AFTER_EXPANDING to be true; savePlaylist still
				// rejects a null or empty filename.
				final boolean saveAfter = ( !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
				
				if (cancelled) {
					//We were cancelled after the Intent was send, but before onHandleIntent() was called
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = Radio103867_PlaylistManager.this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// getStringArray throws Resources.NotFoundException for an ID that is
							// not a string array, including the 0 default, so callers must pass
							// all four resource extras.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies these settings from the loaded playlist so the built playlist
							// starts from the same values.
							expander.commonTrackTypeNum = playlist.commonTrackTypeNum;
							expander.maxFileNumInOSPAND = playlist.maxFileNumInOSPAND;
							expander.longestZeroPrefix = playlist.longestZeroPrefix;
							expander.saveAfterExpand = playlist.saveAfterExpand;
							
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				//The expander was cancelled
				if ( ((expander != null) && expander.isCancelled()) ) {
					// Cancellation takes priority over a built result: the new playlist is
					// discarded and currentPlaylist stays as it was.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);					
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Gets the expanded playlist; currentPlaylist is swapped only after this
					// call.
					AudioService.onPlaylistExpanded(newPlaylist);

					//Set the new playlist up as "current"
					currentPlaylist = newPlaylist;

					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Runs synchronously on this thread after the EXPANDED broadcast, so the
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					// Reached when no resources were available or build() returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			//*** Save ***
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			
			//*** Cancel ***
			else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the saved
	 * copy is fresh enough. In every other case it returns null, and the status it leaves explains
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {				
				// Taken before load() so that the time spent loading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					//--- AGE CHECK ---
					final long age = (now - loader.timestamp);
					// A max age of 0 or less turns the check off, and a future timestamp gives a
					// negative age that also counts as stale. For example, with a max of
					// 86,400,000 and a copy saved 25 hours ago, the age is 90,000,000, so the
					// status becomes STALE.
					if ( (maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation and replaces currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);							
			} 
			catch (IOException ex) {
				playlist = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Writes through a loader built around the playlist. On success it records SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename; on an IOException it records ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ( (playlist == null) || (filename == null) || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field means a cancel in onStartCommand during a save marks this
		// saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			//Previous status should be SAVING
			return;
		}
		
		try {
			loader.save(this, filename);

			//Set status AFTER saving!
			setStatus(PlaylistStatus.SAVED);

			//Tell listeners the playlist was saved
			Intent loadIntent = new Intent();
			loadIntent.setAction(Radio103867_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadIntent.putExtra(Radio103867_PlaylistManager.EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(loadIntent);
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	//Broadcasts an error along with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first, as every caller here does.
		errorIntent.putExtra(Radio103867_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(Radio103867_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Radio103867_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}		
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	//
	// Playlist Loading events broadcast...
	//
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Makes the loaded playlist current before the broadcast goes out, so a receiver calling
	 * getCurrentPlaylist gets it.
	 */
	private void sendBroadcastOnPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			//Tell listeners the playlist was loaded
			Intent loadIntent = new Intent();
			loadIntent.setAction(Radio103867_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			//Set the new playlist up as "current"			
			currentPlaylist = playlist;			
			
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(loadIntent);
		}
	}
	
	/**
	 * The status parameter shadows the field; the load branch passes the field itself.
	 */
	private void sendBroadcastOnPlaylistNotLoaded(PlaylistStatus status, String filename) {
		//Playlist wasn't loaded: not found, stale, or failed to load
		
		Intent loadIntent = new Intent();
		loadIntent.setAction(Radio103867_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(Radio103867_PlaylistManager.EXTRA_STATUS, status.name());
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(loadIntent);
	}

	
	//
	// Cancelling
	//
	
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Runs on the main thread when the intent is delivered, before it is queued for
	 * onHandleIntent, so a cancel takes effect while an earlier load or expand is still running on
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && 
			ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Asks the system to stop the service, which leads to onDestroy and its own
			// cancellation checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

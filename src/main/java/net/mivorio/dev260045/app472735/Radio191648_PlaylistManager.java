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
 * An <code>IntentService</code> that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Radio191648_PlaylistManager extends IntentService {
	/**
	 * This is static, so it outlives each service instance. EXPAND and SAVE act on whatever was
	 * loaded last.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio191648_PlaylistManager() {
		super( "Radio191648_PlaylistManager" );
	}
	
	// *********************  Begin PlaylistManager Static Methods  *********************
	static Intent createLoadIntent(Context context, String xmlFileName) {
		// Build and return an Intent to load the specified playlist file
		
		Intent loadIntent = new Intent( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.action.LOAD",
		    null, context, Radio191648_PlaylistManager.class );
		loadIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", xmlFileName );
		// A maxAge of 0 skips the staleness check in loadPlaylist. Intents built here therefore
		// never report STALE. The 24-hour default in onHandleIntent applies only when this extra
		// is absent.
		loadIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return loadIntent;
	}

	public static String getActionPrefix() {		 
	    return "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.";
	}
	
	// *********************  End PlaylistManager Static Methods  *********************
	
	private Playlist loadPlaylist(String name, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Initialize the loader
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// Load the playlist details
				loader.load( this, name );

				// On cancel or failure the status stays LOADING and null is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// The job was cancelled or failed => do nothing 
				} else {
					// Check if playlist file is too old
					long ageMilliSecs = now - loader.timestamp;

					// Age is measured from `now`, taken before the load, so time spent loading
					// does not count. A negative age (file timestamp later than `now`) is also
					// treated as stale. A maxAge of 0 or less turns the check off. Example: maxAge
					// 86400000 and a file 90000000 ms old gives STALE and returns null.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// The file is too old => indicate the file is stale, return null
						setStatus( PlaylistStatus.STALE );

					} else {
						// Create the Playlist structure
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );

						// Copy the Playlist to the AudioService
						AudioService.onPlaylistLoaded( playlist );
					}
				}

			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );

			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first or NOT_FOUND would never be set.
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String name) {

		// A null playlist, null name or empty name falls through to ERROR_SAVING and an error
		// broadcast carrying the name.
		if (playlist != null && name != null && ! "".equals( name )) {
			setStatus( PlaylistStatus.SAVING );

			// Initialize the loader
			loader = new Playlist.PlaylistLoader( playlist );

			if (loader == null) {
				return;
			}

			try {
				// Save the playlist
				loader.save( this, name );
				setStatus( PlaylistStatus.SAVED );

				// Broadcast the details of the saved playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", name );
				broadcaster.sendBroadcast( broadcastIntent );
				// Returning here keeps a successful save from reaching the error path below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( name, null );
	}
	
	private void broadcastError(String filename, String playlistId) {

		// Broadcast the details of the last error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The STATUS extra carries whatever status is current, so callers must call setStatus
		// before broadcastError.
		broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name() );

		if (filename != null) {
			broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
		}

		if (playlistId != null) {
			broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		broadcaster.sendBroadcast( broadcastIntent );
	}
	
	/**
	 * The status is stored both in the volatile field, which onDestroy reads on the main thread,
	 * and in SharedPreferences, which the static readers use. commit writes synchronously before
	 * returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the status to SharedPreferences
		SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager", Context.MODE_PRIVATE );

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// This must use the same preferences name and key as setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager",
		    Context.MODE_PRIVATE );

		if (prefs != null && prefs.contains( "STATUS" )) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			readStatus = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return readStatus;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus( contextWrapper );
		// EXPANDING counts as loading here and also counts as saving in isSaving.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus( contextWrapper );
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create the local broadcaster
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {

		// The loader is not cancelled while a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loader feeds that have not finished
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any expander feeds that have not finished
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.action.LOAD".equals( action )) {
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME" );
				// Defaults to 24 hours
				long maxAgeMilliSecs = intent.getLongExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    86400000L );

				if (filename != null && ! "".equals( filename )) {
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );

					// This is checked after the load returns, so a CANCEL that arrived during
					// loading is reported as CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						// Broadcast the details of the last error
						broadcastError( filename, null );

					} else if (playlist != null) {

						if (playlist != null) {
							// Broadcast the details of the new playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// This is assigned before sending, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
							broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}

					} else {

						// Broadcast the details of playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}

				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );

					// Broadcast the details of the last error
					broadcastError( filename, null );
				}

			} else if ("net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.action.EXPAND".equals( action )) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException for an id of 0 or any unknown id, and nothing
					// here catches it.
					int filesResId = intent.getIntExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					    0 );
					int trackTypesResId = intent.getIntExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					    0 );
					String filename = intent.getStringExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME" );
					boolean savePlaylist = false;

					// A null filename passes this check. A later save then fails inside
					// savePlaylist with ERROR_SAVING.
					if (! "".equals( filename )) {
						savePlaylist = intent.getBooleanExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						    false );
					}

					// Expand the current playlist
					Playlist expandedPlaylist = null;

					// This catches a CANCEL that arrived before the expander existed. The check
					// below catches one that arrived during expansion.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						// Broadcast the details of the last error
						broadcastError( null, playlist.id );
						return;

					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Create the expander for the current playlist
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );

							if (expander != null) {
								// Load the arrays of file names, titles, descriptions and track types
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								// Pass the URL's across
								expander.baseUrl = playlist.baseUrl;
								expander.titleUrl = playlist.titleUrl;
								expander.descriptionUrl = playlist.descriptionUrl;
								expander.trackTypeUrl = playlist.trackTypeUrl;

								// Expand the playlist
								Playlist.Builder playlistBuilder = expander.expand( files, titles, descriptions, trackTypes );
								expandedPlaylist = playlistBuilder.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// The expansion job was cancelled => set status, broadcast error and return
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						// Broadcast the details of the last error
						broadcastError( null, playlistId );
						// Returning here skips both the EXPANDED broadcast and the optional save.
						return;
					}

					if (expandedPlaylist != null) {
						setStatus( PlaylistStatus.EXPANDED );

						// Update the AudioService with the expanded playlist
						AudioService.onPlaylistExpanded( expandedPlaylist );

						if (expandedPlaylist != null) {
							// Broadcast the details of the expanded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID",
							    expandedPlaylist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}

						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							// Save the playlist to the specified file
							savePlaylist( expandedPlaylist, filename );
						}

					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );

						// Broadcast the details of the last error
						broadcastError( null, playlistId );
					}

				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					// Broadcast the details of the last error
					broadcastError( null, null );
				}

			} else if ("net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.action.SAVE".equals( action )) {
				setStatus( PlaylistStatus.SAVING );

				// Save the current playlist to the specified file
				String filename = intent.getStringExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME" );
				savePlaylist( currentPlaylist, filename );

			} else if ("net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.action.CANCEL".equals( action )) {
				// Do nothing, cancel is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread. Cancelling here is what stops a running job. This is why the cancel
			// flag, loader and expander are volatile.
			if ("net.mivorio.dev260045.app472735.Radio191648.PlaylistManager.action.CANCEL".equals( action )) {
				// Nothing shown resets this flag, so it stays true for the rest of this service
				// instance.
				cancelled = true;

				// Cancel any loader feeds that have not finished
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel any expander feeds that have not finished
				if (expander != null) {
					expander.cancel();
				}

				// Shutdown the loader service
				stopSelf();
			}
		}

		// CANCEL is still passed to super, so it is queued and later reaches onHandleIntent, where
		// it is ignored.
		return super.onStartCommand( intent, flags, startId );
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts that use the extra names below. Each request
 * moves the status through setStatus, which stores it both in a volatile field and in shared
 * preferences, so the static query methods can read it from any component. A loaded or expanded
 * playlist is kept in a static field shared with the rest of the process, and AudioService is told
 * about it before the broadcast goes out. A CANCEL intent is handled on the main thread in
 * onStartCommand and flags the loader and expander that the worker thread checks after each step.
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

public class Radio103876_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	public final static String LOAD = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.LOAD";
	public final static String EXPAND = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.EXPAND";
	public final static String SAVE = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.SAVE";
	public final static String CANCEL = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.ERROR";

	public static final String FILENAME = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
	public static final String STATUS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
	public static final String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREFS_NAME = "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager";
	public static final String PREFS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is null until the first successful load or a
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life any
	 * LOAD or EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio103876_PlaylistManager() {
		super("Radio103876_PlaylistManager");
	}

	/**
	 * Returns the part shared by the action and broadcast names; the extra and preference names
	 * use a shorter prefix without Radio103876, so they do not start with it.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(LOAD, null, context, Radio103876_PlaylistManager.class);
		serviceIntent.putExtra(FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted; an intent without this extra gets one day instead.
		serviceIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value rather than the service field, so it works without a running
	 * service instance and still reports the last status reached after the service stops; with no
	 * stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can interrupt a
			// request already running in onHandleIntent; the CANCEL intent is still passed to
			// super and later reaches onHandleIntent, where it matches no branch.
			if (CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is left alone while saving, so destroying the service does
		// not cut off a write in progress; a running or pending expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, since a CANCEL may have arrived while it
					// ran; cancellation wins even over a playlist that did load.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist; the status stays
							// FRESH, as set by loadPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(FILENAME, filename);
							localIntent.putExtra(PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when loading returned null without cancellation; the STATUS extra
				// carries what loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING when the loader reported failure.
				Intent localIntent = new Intent();
				localIntent.setAction(PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(STATUS, status.name());
				localIntent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy, so the whole request works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist currentPlaylist = Radio103876_PlaylistManager.currentPlaylist;
				String currentId = null;
				if (currentPlaylist != null) {
					currentId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
					return;
				}
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// Only an empty filename is excluded here; a null filename passes this test, and
				// savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.description = currentPlaylist.description;
							expander.website = currentPlaylist.website;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, since a CANCEL from onStartCommand or onDestroy
				// may have cancelled the expander while it ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Runs before the static field is replaced, with the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_EXPANDED);
						localIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						Radio103876_PlaylistManager.currentPlaylist = expandedPlaylist;
						localIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// The save runs after EXPANDED is set and broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error for the same
					// filename.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the static field holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a CANCEL in onStartCommand can mark it
			// cancelled, while onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long startTimeMillis = 0L;
			try {
				startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Age of the stored file measured from the start of the load. With the one-day
				// default of 86400000, a timestamp 90000000 ms old gives STALE and null; a
				// timestamp later than the start gives a negative age and is treated the same way.
				long duration = startTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0L && (duration < 0L || duration > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified on the worker thread before onHandleIntent stores the
				// playlist in the static field and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus first for the
		// broadcast to report the right outcome.
		localIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor e = settings.edit();
			if (e != null) {
				e.putString(PREFS_KEY, status.name());
				// commit writes synchronously, so getStatus called from another component right
				// afterwards sees the new value; the field is set first so broadcastError can read
				// it without going through the preferences.
				e.commit();
			}
		}
	}

	/**
	 * Replaces the shared playlist without changing the stored status or sending any broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent reads the intent's action
 * and calls loadPlaylist, the expand branch or savePlaylist, and each of these records its
 * progress through setStatus before broadcasting. setStatus also writes the status into a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving checks can read it
 * from any ContextWrapper without a service instance. The last loaded or expanded playlist lives
 * in a static field that the broadcast helpers set just before sending. Cancel requests are caught
 * in onStartCommand on the main thread and set volatile state that the worker checks after each
 * long step.
 */
package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio103831_PlaylistManager extends IntentService {
	/**
	 * Request actions, matched in onStartCommand and onHandleIntent.
	 */
	private static final String ACTION_LOAD =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions, sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the status enum name in the preferences file below.
	 */
	private static final String STATUS_PREF_NAME = "STATUS";

	private static final String PLAYLIST_MANAGER_PREFS_NAME =
			"net.mivorio.dev260045.app472735.Radio103831.PlaylistManager";

	// Playlist to be broadcast
	private static Playlist currentPlaylist = null;

	// Status of service
	private volatile PlaylistStatus status;

	// Loader
	private volatile Playlist.PlaylistLoader loader;

	// Expander
	private volatile Playlist.PlaylistExpander expander;

	// Set if service has been cancelled
	private volatile boolean cancelled;

	// Broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Every action and broadcast constant above starts with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status, so the answer reflects the last setStatus call even when no service
	 * instance is alive; expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Expansion counts as saving here too, since an expand request may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, which only applies when
     * maxAge > 0, so any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio103831_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

	/**
	 * The UNKNOWN status is kept in memory only; the stored preference is not touched until
	 * setStatus runs.
	 */
	public Radio103831_PlaylistManager() {
		super("Radio103831_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request; the cancel intent is still passed on and later
	 * reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
                this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save that is under way can finish;
		// savePlaylist reuses this field for its save loader.
		if (PlaylistStatus.SAVING != status && null != loader) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent always sends 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, either through the
					// service flag or through the loader's or expander's own state, and both cases
					// report CANCELLED_LOADING with the filename.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((null != loader && loader.isCancelled()) ||
							(null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means stale, not found or an I/O error, and the status
						// sent in the NOT_LOADED broadcast tells which; if the loader failed
						// without throwing, the status is still LOADING.
						if (null != playlist) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of the static current playlist; when none is set,
				// ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Each resource id defaults to 0, which is not a valid resource, so
					// getStringArray below would throw unless the caller supplies all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still makes this true, since "" does not equal null;
					// savePlaylist then rejects the null filename and broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources res = getResources();
						if (null != res) {
							// The expander is stored in the field so that onStartCommand or
							// onDestroy can cancel it during expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata, options, extras and
								// settings onto the expander so the built playlist carries them.
								expander.metadata = playlist.metadata;
								expander.options = playlist.options;
								expander.extras = playlist.extras;
								expander.settings = playlist.settings;
								expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any result, so a partly built playlist is
					// never broadcast.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which is also
						// broadcast and becomes current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
 			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The time is taken before load, so age = now − loader.timestamp. For example, with maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms older, the age exceeds the limit, the status
	 * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
	 * also stale. A cancelled or failed load sets no status and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The field is replaced so that a cancel request can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only when it is fresh.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status as left by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Replaces the loader field with one built from the playlist. On success it broadcasts SAVED
	 * and returns; a null playlist, an empty filename or an IOException all fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Filename and id are added only when non-null; the status extra is whatever setStatus last
	 * stored, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so getStatus called from another context sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(STATUS_PREF_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_PREF_NAME)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}

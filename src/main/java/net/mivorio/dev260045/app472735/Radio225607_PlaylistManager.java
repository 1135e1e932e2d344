/*
 * Runs playlist load, save, expand and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field. It also commits the status to private SharedPreferences, so
 * other components can query it through readStatus and the isLoading, isExpanding and isSaving
 * helpers without binding to the service. The last loaded or expanded playlist sits in a static
 * field, and the save and expand actions work on whatever an earlier request left there.
 * Cancellation arrives in onStartCommand on the main thread and sets flags that the worker checks
 * after its long calls return.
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

public class Radio225607_PlaylistManager extends IntentService {

  /**
   * Name of the SharedPreferences file for the persisted status; readStatus and setStatus must
   * both use this name and PREFS_STATUS as the key.
   */
  private static final String PREFS_NAME = "net.mivorio.dev260045.app472735.Radio225607.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";
  static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Shared prefix of every action and broadcast name, returned by getActionPrefix so receivers can
   * build matching filters.
   */
  private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String EXTRA_STATUS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Creates an intent to start the IntentService to load the playlist
   * @param context The context in which to start the service
   * @param filename Filename of the playlist to load
   * @return The Intent
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit intent aimed at this service class, so starting it queues an ACTION_LOAD request
    // for onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio225607_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age: any cached version is used
    return intent;
  }

  public static String getActionPrefix() {
      return ACTION_PREFIX;
  }

  private LocalBroadcastManager broadcastManager;

  /**
   * These four fields are volatile because onStartCommand and onDestroy run on the main thread
   * while onHandleIntent assigns and reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single intent and service instance; receivers of PLAYLIST_LOADED or
   * PLAYLIST_EXPANDED get only an id and read the playlist itself through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Radio225607_PlaylistManager() {
    super("Radio225607_PlaylistManager");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here, outside the worker queue, because the worker may be blocked in a
    // load or expand. Marking the loader and expander cancelled makes onHandleIntent report a
    // cancelled status once its call returns. super.onStartCommand still queues the intent, but
    // its branch in onHandleIntent does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      //Cancelling...
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // savePlaylist reuses the loader field for writing, so while the status is SAVING the loader
    // is not marked cancelled on destroy.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
        expander.cancel();
    }
    super.onDestroy();
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        //Loading...
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent the default is 1000*60*60*24 = 86,400,000 ms, one day.
        // createLoadIntent always sets 0, which turns the age check off.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        // A null or empty filename fails at once with ERROR_LOADING. The error broadcast carries
        // the empty string as the filename, or no filename extra when it is null.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a successfully built playlist is still
          // dropped and reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Prepare the broadcast intent:
              final Intent intentPlaylistLoaded = new Intent();
              intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Store the playlist, so we have it when we're call back:
              setCurrentPlaylist(playlist);
              intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
              // Only the id travels in the broadcast; the playlist was stored just above so
              // receivers can fetch it.
              intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intentPlaylistLoaded);
            }
          } else {
            // Prepare the broadcast intent:
            final Intent intentPlaylistNotLoaded = new Intent();
            // Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS then holds
            // NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the loader failed or was cancelled.
            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        //Saving...
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds now; a null playlist or missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if ("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.action.EXPAND".equals(action)) {
        //Expanding the current playlist...
        setStatus(PlaylistStatus.EXPANDING);
        // Local snapshot of the static field, so a later setCurrentPlaylist cannot swap the
        // playlist during expansion.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;
        // Four parallel string-array resource ids; an absent extra yields 0, which is not a valid
        // id for getStringArray, so callers must supply all four.
        final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final Playlist expandedPlaylist;
        final String saveExpandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: with the flag true and no filename extra, the null filename passes the
        // empty-string test, autoSave is true, and savePlaylist then reports ERROR_SAVING.
        final boolean autoSave = !"".equals(saveExpandedPlaylistFilename) && intent.getBooleanExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // A cancel that arrived before this request started skips expansion completely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        } else if (playlist != null) {
          final Resources res = getResources();
          if (res != null) {
            // The expander takes the playlist's id and title plus its directory, file name, base
            // URL and suffix, then expands the four arrays into a new Playlist via build.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.directory = playlist.directory;
              expander.fileName = playlist.fileName;
              expander.baseUrl = playlist.baseUrl;
              expander.suffix = playlist.suffix;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
        } else {
          expandedPlaylist = null;
        }
        // As with loading, a cancelled expander wins over a built playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService learns of the new playlist before the broadcast is sent and before
          // currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            // Prepare the broadcast intent:
            final Intent intentPlaylistExpanded = new Intent();
            intentPlaylistExpanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Store the playlist, so we have it when we're call back:
            setCurrentPlaylist(expandedPlaylist);
            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intentPlaylistExpanded);
          }
          // Saving runs after the PLAYLIST_EXPANDED broadcast, so listeners see that first; the
          // status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
          if (autoSave) {
            savePlaylist(expandedPlaylist, saveExpandedPlaylistFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand

      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. The stored name is mapped back with
   * valueOf, which throws IllegalArgumentException for a string that is not a PlaylistStatus
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    final SharedPreferences prefs;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      final String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * EXPANDING counts as loading here, and isSaving below also counts it as saving.
   */
  static boolean isLoading(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.EXPANDING;
  }
  static boolean isSaving(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The field is set first so broadcastError and the not-loaded broadcast read the new value.
   * commit() writes synchronously, so readStatus elsewhere sees the change once this returns.
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
    this.status = newStatus;
    final SharedPreferences prefs;
    prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Captured before the load, so age is measured from the start of the load against the
        // loader's timestamp.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load builds no playlist and leaves the status at LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
          // age exceeds the limit, so the result is STALE and null is returned. A timestamp later
          // than now gives a negative age and is also STALE, unless the max age is zero or less.
          if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnf) {
      	setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
	      e.printStackTrace();
      	setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Success returns early after the SAVED broadcast. Every other path, whether a null playlist, a
   * null or empty filename, or an IOException, falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast that the playlist was saved...
        final Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentPlaylistSaved);
        return;
      } catch (IOException e) {
	      e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Always carries the current status name; the filename and playlist id are added only when
   * non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intentError = new Intent();
    intentError.setAction(BROADCAST_ERROR);
    intentError.addCategory(Intent.CATEGORY_DEFAULT);
    intentError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intentError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intentError);
  }
}

/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file and rejects it
 * if it is older than a maximum age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes one back to a file. The result of the last successful load or
 * expansion is kept in a static field, so EXPAND and SAVE act on whatever LOAD or
 * setCurrentPlaylist left there. Each step records a status in a volatile field and in
 * SharedPreferences, where the static helpers read it, and announces its outcome by local
 * broadcast; CANCEL is handled in onStartCommand on the main thread.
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

public class Radio103886_PlaylistManager extends IntentService {
  public Radio103886_PlaylistManager() {
    super("Radio103886_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast sent from the worker uses this instance, and onCreate creates it before
    // onHandleIntent runs.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop unfinished work unless a save is in progress
    if ((status != PlaylistStatus.SAVING) &&
        (playlistLoader != null) &&
        (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is acted on here, on the main thread, because onHandleIntent takes one intent at a
    // time and would reach it only after the current job finished. The intent is still passed to
    // the superclass, which queues it, but onHandleIntent has no branch for it, so it does nothing
    // there.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null) playlistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /* This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call stopSelf().
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value of
        // 0 or less turns the age check in loadPlaylist off.
        final long maxAge =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        // A missing or empty name fails at once, and the error broadcast carries only the status.
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING on the matching outcome and
        // returns null whenever no playlist came out.
        final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        // Any cancellation seen after loading wins over the result, so a playlist read just before
        // a CANCEL is dropped and currentPlaylist is left as it was.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent bintent = new Intent();
            bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on success and before the broadcast, so a receiver
            // calling getCurrentPlaylist gets the new playlist.
            currentPlaylist = loadedPlaylist;
            bintent.putExtra(EXTRA_FILENAME, filename);
            bintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcaster.sendBroadcast(bintent);
          }
        }
        else {
          Intent bintent = new Intent();
          bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
          bintent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status names the reason, such as STALE or NOT_FOUND; if the loader failed without
          // throwing, it is still LOADING.
          bintent.putExtra(EXTRA_STATUS, status.name());
          bintent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(bintent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD or
        // setCurrentPlaylist; without one it fails with no filename or id in the error.
        final Playlist playlist = (currentPlaylist != null) ? currentPlaylist : null;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;
        // All four resource ids default to 0 when absent, and expand passes them straight to
        // getStringArray, so callers must supply real string-array ids.
        final int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving happens only when asked for and the name isn't empty; a null name passes this
        // test, but savePlaylist then reports ERROR_SAVING.
        final boolean save = (!"".equals(filename)) &&
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        final Playlist expandedPlaylist;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        }
        else {
          expandedPlaylist = expand(playlist,
              filesid, titlesid, descriptionsid, typesid);
        }
        // A cancelled expander wins even when expand returned a playlist, and that result is then
        // discarded.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Notify AudioService of the expanded playlist
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent bintent = new Intent();
            bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before the broadcast, so later SAVE
            // requests write the expanded version.
            currentPlaylist = expandedPlaylist;
            bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(bintent);
          }

          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever currentPlaylist holds, and a null one gives ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * The field is static, so every instance shares it and it outlives each service run for as long
   * as the process lives.
   */
  private static Playlist currentPlaylist;

  /**
   * Broadcast actions are built by adding suffixes such as broadcast.PLAYLIST_LOADED to this
   * prefix, while extras use the separate EXTRA_PREFIX below.
   */
  public static final String ACTION_PREFIX =
      "net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX =
      "net.mivorio.dev260045.app472735.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * These fields are written on the worker thread and read by onStartCommand and onDestroy on the
   * main thread, hence volatile. The loader and expander fields hold the last one created so that
   * it can be cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  private volatile boolean cancelled;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * This preferences file holds the status under the key STATUS, so other components can read
   * progress without a service instance.
   */
  private static final String PLAYLIST_MANAGER_PREFERENCES =
      "net.mivorio.dev260045.app472735.Radio103886.PlaylistManager";
  private LocalBroadcastManager broadcaster;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The static status checks read the persisted value, which stays as last written, even across
   * process restarts, until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
            android.content.Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // Only setStatus writes this key, always with an enum name, so valueOf finds a matching
      // constant.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns the file's playlist only if it loaded, wasn't cancelled or failed, and is within
   * maxAge; otherwise it returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // The loader is stored in the field before loading so that onStartCommand or onDestroy can
    // mark it cancelled mid-load.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          return null;
        }
        // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age
        // exceeds maxAge, so the status is STALE. A timestamp in the future gives a negative age,
        // which is also STALE.
        final long age = now - playlistLoader.timestamp;
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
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

  private Playlist expand(Playlist playlist, int filesid, int titlesid,
                          int descriptionsid, int typesid) {
    if (playlist == null) {
      return null;
    }
    Playlist expandedPlaylist = null;

    Resources resources = getResources();
    if (resources != null) {
      // The expander starts from the source playlist's id and title, and the lines below copy its
      // other metadata, so the built playlist keeps it.
      playlistExpander =
          new Playlist.PlaylistExpander(playlist.id, playlist.title);
      if (playlistExpander != null) {
        String[] filesArray = resources.getStringArray(filesid);
        String[] titlesArray = resources.getStringArray(titlesid);
        String[] descriptionsArray = resources.getStringArray(descriptionsid);
        String[] typesArray = resources.getStringArray(typesid);

        playlistExpander.description = playlist.description;
        playlistExpander.author = playlist.author;
        playlistExpander.imageUrl = playlist.imageUrl;
        playlistExpander.link = playlist.link;

        expandedPlaylist =
            playlistExpander.expand(filesArray, titlesArray,
                descriptionsArray, typesArray).build();
      }
    }

    return expandedPlaylist;
  }

  /**
   * Sets the in-memory status and writes it with commit, which is synchronous, so a readStatus
   * right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs =
        getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
            android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Reusing the loader field lets onDestroy see this save: while the status is SAVING it leaves
    // the loader alone.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null) {
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent bintent = new Intent();
        bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bintent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Sends the current status field, so every caller sets the error status first; the filename and
   * id are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bintent = new Intent();
    bintent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    bintent.addCategory(Intent.CATEGORY_DEFAULT);
    bintent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      bintent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(bintent);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Radio103886_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so intents made here load a file of any age.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return i;
  }
}

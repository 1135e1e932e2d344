/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast carrying the filename, playlist id or
 * status. The loaded or expanded playlist is kept in the static currentPlaylist. Expand reads that
 * field as its input and replaces it with its output, so an expand needs a prior load or a
 * setCurrentPlaylist call. Each step's PlaylistStatus is written both to a field and to shared
 * preferences, so other components can poll it through readStatus and the is* helpers. A cancel
 * intent is caught in onStartCommand on the main thread and flags the current loader and expander,
 * which the worker checks as the job runs.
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

public class Radio225606_PlaylistManager extends IntentService
{
  /**
   * Preferences file and key under which setStatus stores the status enum's name, for readStatus
   * to read back.
   */
  private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app472735.Radio225606.PlaylistManager";
  private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
  /**
   * Written by the worker thread in loadPlaylist and savePlaylist and read on the main thread by
   * onStartCommand and onDestroy, hence volatile; each job replaces the previous instance.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel intent and never cleared in this class, so later load and expand jobs handled
   * by the same service instance also see it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance; load, expand, save and the static accessors all
   * read or replace it.
   */
  private static Playlist currentPlaylist;
  private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  /**
   * 86,400,000 ms, the max age used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long TWENTY_FOUR_HOURS = 24L * 60L * 60L * 1000L;
  private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472735.";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public Radio225606_PlaylistManager()
  {
    super("Radio225606_PlaylistManager");
  }

  /**
   * Builds an explicit load intent with a max age of 0, which loadPlaylist treats as no limit, so
   * a saved playlist is accepted however old it is.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio225606_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Receivers must register with this same LocalBroadcastManager to get the job results.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Make sure any loader that is running is cancelled...
    if (status != PlaylistStatus.SAVING)
    {
      // While saving, the loader holds the playlist being written and is not cancelled here; in
      // other states a pending or running loader is cancelled by setting its state directly.
      Playlist.PlaylistLoader tempLoader = loader;
      if (tempLoader != null && (tempLoader.isPending() || tempLoader.isRunning()))
      {
        tempLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, SAVING included.
    Playlist.PlaylistExpander tempExpander = expander;
    if (tempExpander != null)
    {
      if (tempExpander.isPending() || tempExpander.isRunning())
      {
        tempExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // IntentService calls this on its single worker thread, one queued intent after another, so
    // only one job runs at a time.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24 hour default applies only when the extra is absent; createLoadIntent always
        // supplies 0.
        final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
        // A null or empty filename skips loading and takes the error branch below.
        if (filename != null && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
          // Check if the loader has been cancelled...
          Playlist.PlaylistLoader tempLoader = loader;
          Playlist.PlaylistExpander tempExpander = expander;
          // Checked after loadPlaylist returns, so a cancel that arrives mid-load discards even a
          // playlist that loaded successfully; the expander check also picks up a cancel left on
          // the expander from an earlier expand in this instance.
          if (cancelled || (tempLoader != null && tempLoader.isCancelled()) || (tempExpander != null && tempExpander.isCancelled()))
          {
            // The status must be set before broadcastError, which copies its name into the
            // broadcast.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // Check if we have a successful load...
          if (playlist != null)
          {
            // Send appropriate broadcast...
            if (playlist != null)
            {
              // The playlist has been loaded successfully, so broadcast the loaded playlist intent
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting, so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          }
          else
          {
            // Otherwise broadcast the playlist not loaded intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING when the loader reported failure without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // The filename is missing. Broadcast an error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the playlist last stored by a load, a previous expand or setCurrentPlaylist;
        // with none, the job ends in ERROR_EXPANDING in the final else.
        Playlist unexpandedPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        if (unexpandedPlaylist != null)
        {
          final String playlistId = unexpandedPlaylist.id;
          // Each id must name a string-array resource, because getStringArray throws
          // Resources.NotFoundException for an id it cannot find, the default 0 included.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // True only when the extra asks for it and the filename is not empty; a null filename
          // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Only the sticky flag is checked before expanding; an expander cancelled during expand
          // is caught afterwards by the isCancelled check.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            return;
          }
          else if (unexpandedPlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // Assigned to the field before expanding, so a cancel intent arriving on the main
              // thread can reach it.
              expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

              if (expander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] typeIds = resources.getStringArray(trackTypesResId);
                // Set the new playlist details
                expander.description = unexpandedPlaylist.description;
                expander.artist = unexpandedPlaylist.artist;
                expander.genre = unexpandedPlaylist.genre;
                expander.artwork = unexpandedPlaylist.artwork;

                // The four resource arrays and the copied playlist fields feed expand, and build
                // returns the new playlist.
                newPlaylist = expander.expand(files, titles, descriptions, typeIds).build();
              }
            }
          }
          final Playlist.PlaylistExpander tempExpander = expander;
          // If a cancel flagged the expander during expand, the result is dropped and
          // CANCELLED_EXPANDING is reported, even if newPlaylist was built.
          if (tempExpander == null || !tempExpander.isCancelled())
          {
            if (newPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist, before currentPlaylist is replaced
              // below.
              AudioService.onPlaylistExpanded(newPlaylist);
              if (newPlaylist != null)
              {
                // Send appropriate broadcast...
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }

              // Saving runs after the expanded broadcast, so the status moves on from EXPANDED to
              // SAVED or ERROR_SAVING, and that step sends its own broadcast.
              if (saveAfterExpanding)
              {
                savePlaylist(newPlaylist, filename);
              }
              return;
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever currentPlaylist holds right now; if no playlist has been stored yet it is
        // null, and savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored; otherwise valueOf maps the stored name back, so
   * it must match a current PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // We have the shared preferences. Our status should be stored in it.
      if (prefs.contains(PLAYLIST_MANAGER_STATUS))
      {
        ps = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return ps;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus ps = readStatus(contextWrapper);
    // EXPANDING counts as loading here, and isSaving counts it as saving too, so both helpers
    // return true during an expand.
    return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus ps = readStatus(contextWrapper);
    return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load, so the time spent loading is not added to the playlist's age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed())
        {
          // result is still null; the status stays LOADING for the caller, whose cancel check
          // handles the cancelled case.
          return result;
        }
        final long playlistAgeInMilliseconds = now - loader.timestamp;
        // A zero or negative max age turns the check off. With the 86,400,000 ms default, a
        // playlist stamped 25 hours ago has an age of 90,000,000 ms and is STALE; a timestamp in
        // the future gives a negative age and is STALE as well.
        if (maxAgeInMilliseconds > 0 && (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAgeInMilliseconds))
        {
          // The playlist being loaded is older than the specified max age param.
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        result = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the loaded playlist here, before onHandleIntent's cancel check and
        // broadcast.
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is an IOException, so this catch must come first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // Check if we've got something to work with.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field with one that wraps the playlist; onDestroy leaves it alone while
    // the status is SAVING, but a cancel intent still sets its state to CANCELLED.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null)
    {
      try
      {
        loader.save(this, filename);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }
    }
    else
    {
      return;
    }
    // Reached only when save returned without an IOException.
    setStatus(PlaylistStatus.SAVED);
    // Send appropriate broadcast...
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Both ids are optional and added only when non-null; EXTRA_STATUS always carries the current
   * status name, so callers set the status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Updates the field and persists the name with commit, which writes synchronously, so readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Runs on the main thread for each intent before super queues it for onHandleIntent, so a cancel
   * takes effect while a job is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // The cancel intent is still queued by super.onStartCommand, and onHandleIntent does
        // nothing with it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}

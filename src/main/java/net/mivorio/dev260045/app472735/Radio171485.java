package net.mivorio.dev260045.app472735;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides view clicks for the transport buttons, the class takes row clicks and row context-menu
 * creation from PlaylistAdapter, which is constructed in refreshPlaylistView with this activity as
 * both listeners.
 */
public class Radio171485
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * One checker is shared by every instance; isParentReachable asks it whether the parent screen
   * can be reached for the "material" style.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Background colour last applied to the music controls bar by onToolbarSwatchReady.
   */
  private int swatchColor;
  /**
   * Last text written to the title line, kept even when the view is missing so it can be saved
   * under "StatusText" and restored in onCreate; receivers compare it with the no_track string to
   * decide whether to blank the title.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy; it stays null until binding completes, so
   * every UI path checks it before sending commands.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * When this is null, the download, download-and-play and delete actions fall back to intents
   * sent to AudioCacheService with startService, and cancel and reset-progress do nothing for the
   * cache.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private Radio171485.CacheSyncTask cacheTask;
  /**
   * Inflated by onCreateDialog for dialog 2 and read later by onPrepareDialog to fill the sections
   * and by onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog; saved across recreation and applied by a
   * posted scrollTo in onPrepareDialog, and reset to 0 whenever freshly fetched info is shown.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings are the dialog's content; each empty or null one hides its heading,
   * divider and text row, and all are saved and restored under their TrackInfo keys.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog 3 is up; saved under
   * "GettingTrackInfo" so that onCreate treats a restored activity as still showing track info.
   */
  AudioItem pendingItem;
  /**
   * Background lookup started by onPrepareDialog for dialog 3; cancelled when that dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * URL of a live stream whose stats lookup is not to be repeated; isNewTrackHtml compares against
   * it, and volatile makes a write from another thread visible here.
   */
  volatile String lastBadHtml;
  /**
   * Decides whether the playlist goes through the manager service (load, expand, save on stop,
   * reload on restart) or is built directly from resources in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service are ready;
   * refreshPlaylistView and onServiceConnected consume it and clear it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu, or null when the menu has none; the spinner methods swap
   * its action view.
   */
  private MenuItem refreshItem;
  /**
   * True when a spinner was requested before the menu item existed; onCreateOptionsMenu replays
   * it, and it is saved as "StartProgressWhenActionReady".
   */
  private boolean progressVisible;
  /**
   * When false, onCreateOptionsMenu removes the refresh entry; it follows playlistExpandable on a
   * fresh start.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is open; its OK and cancel handlers clear it, so a recreated
   * activity restores the dialog only while it was still on screen.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own copy of the playlist; onServiceConnected replaces it with the service's
   * instance when isSameAs matches, so index and state then come from the service.
   */
  private Playlist playlist;
  private AudioCacheController cacheHelper;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  int appNameResId = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone request waiting
   * on a permission; both are -1 when nothing waits, and they carry the request through the
   * permission dialog or the system settings screen.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused so quick successive messages replace the text on screen instead of
   * queueing separate toasts.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyToolbarColors, which onCreate calls before any control is
   * drawn.
   */
  private int controlColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do not
   * bind a second time before the connection callback; onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate both the row context-menu entries and their handlers in
   * onContextItemSelected, so an entry left out of the menu is also refused if its group arrives
   * anyway.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Keeps the share action in the options menu, shown always on the bar; when false the entry is
   * removed.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Toggled on every blink tick; the label becomes visible when it was false before the tick and
   * invisible otherwise.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread; background lookup callbacks post dialog and
   * toast changes through it.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none, and it is consumed once by onServiceConnected or refreshPlaylistView.
   */
  private int pendingAutoPlayTrack = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service instance comes from the reference held by the binder; the null checks that
      // follow cover the case where that reference yields nothing.
      Radio171485.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio171485.this.serviceBound = true;
      // Runs before any playlist decision so the title, time and buttons match a service that may
      // already be playing.
      Radio171485.this.syncPlaybackState();
      // A paused service on this playlist makes the time label blink, as the Paused broadcast
      // does.
      if ((Radio171485.this.audioService != null) && (Radio171485.this.isPlaylistPlaying()) && (Radio171485.this.audioService.getState() == AudioService.PlayerState.Paused)) {
        Radio171485.this.startBlinking();
      }
      if ((Radio171485.this.playlist != null) && (Radio171485.this.audioService != null))
      {
        Playlist servicePlaylist = Radio171485.this.audioService.getPlaylist();
        // An existing non-empty service playlist that matches ours is adopted, so the list shows
        // the service's current index and state; a non-empty one that does not match is left in
        // place and ours is not handed over.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio171485.this.playlist.isSameAs(servicePlaylist))
          {
            Radio171485.this.playlist = servicePlaylist;
            Radio171485.this.audioService.playerType = 3;
            Radio171485.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Radio171485.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no playlist, or an empty one, receives ours with autoplay off, so
          // binding alone never starts playback.
          Radio171485.this.audioService.setPlaylist(Radio171485.this.playlist);
          Radio171485.this.audioService.playerType = 3;
          Radio171485.this.audioService.setAutoPlay(false);
        }
        // The track from the launch intent wins over the generic autoplay; both flags are cleared
        // so playback is started at most once per request.
        if (Radio171485.this.pendingAutoPlayTrack >= 0)
        {
          Radio171485.this.playTrack(Radio171485.this.pendingAutoPlayTrack);
          Radio171485.this.pendingAutoPlayTrack = -1;
          Radio171485.this.autoPlayPending = false;
          return;
        }
        if (Radio171485.this.autoPlayPending)
        {
          Radio171485.this.playTrack(0);
          Radio171485.this.autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio171485.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio171485.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio171485.this.cacheBound = true;
      Radio171485.this.audioCacheService.selectFile("audio_cache.dat");
      Radio171485.this.audioCacheService.requestLoad("Radio171485_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio171485.this.cacheBound = false;
      Radio171485.this.cacheHelper = null;
    }
  };
  /**
   * Each tick flips the time label between VISIBLE (0) and INVISIBLE (4); startBlinking runs it
   * while paused, and stopBlinking stops it and leaves the label visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio171485.this.timeView != null)
      {
        if (Radio171485.this.blinkVisible) {
          Radio171485.this.timeView.setVisibility(0);
        } else {
          Radio171485.this.timeView.setVisibility(4);
        }
        Radio171485.this.blinkVisible = !Radio171485.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays, re-posting itself on the seek bar or, without
   * one, on the time label; when playback has stopped it simply does not re-post, which ends the
   * chain.
   */
  private Runnable progressTicker = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio171485.this.audioService != null)
      {
        if (Radio171485.this.seekBar != null)
        {
          int position = Radio171485.this.audioService.getPosition();
          // The service reports -1 when it has no position, and the label then shows 0:00.
          if (position != -1)
          {
            Radio171485.this.seekBar.setProgress(position);
            Radio171485.this.setTimeText(TimeFormat.format(position));
          }
          else
          {
            Radio171485.this.seekBar.setProgress(position);
            Radio171485.this.setTimeText("0:00");
          }
          if (Radio171485.this.audioService.isPlaying()) {
            Radio171485.this.seekBar.postDelayed(Radio171485.this.progressTicker, 1000L);
          }
          return;
        }
        int position = Radio171485.this.audioService.getPosition();
        if (position != -1) {
          Radio171485.this.setTimeText(TimeFormat.format(position));
        } else {
          Radio171485.this.setTimeText("0:00");
        }
        if (Radio171485.this.audioService.isPlaying()) {
          Radio171485.this.timeView.postDelayed(Radio171485.this.progressTicker, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for an item: the title with any of artist, album and year joined by ", "
   * in parentheses, followed by the URI for remote items, or the URI alone when there is no title.
   * For example title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)"; artist "B"
   * alone gives "Song (B)". The result is always wrapped in listening_to, so an item with neither
   * title nor URI yields listening_to with an empty argument, which the share handler detects.
   */
  private String nowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items get a space and their URI after the title so the shared text carries a link
        // to the stream.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Takes a menu group (1, 2 or 3) and a row index. The pending pair is stored before anything
   * else because the permission callbacks read it back. Without storage permission it either
   * explains first or requests straight away, using the group as request code; with permission it
   * sets the sound now and clears the pending pair.
   */
  private void setRingtoneWithPermission(int type, int track)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = track;
    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; any other
    // value means it must be requested.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is the positive button and -2 the negative one; showConfirmDialog gives the same
            // listener to both, so the branch is picked by which.
            case -1: 
              ActivityCompat.requestPermissions(Radio171485.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio171485.this.pendingPermissionType);
              return;
            case -2: 
            default: 
              Radio171485.this.pendingPermissionType = -1;
              Radio171485.this.pendingPermissionTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio171485.this.pendingPermissionType = -1;
            Radio171485.this.pendingPermissionTrack = -1;
          }
        });
        return;
      }
      // The request code equals the menu group so onRequestPermissionsResult can map 1, 2 and 3
      // back to the right sound type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch (type)
    {
    case 1: 
      setRingtoneFromItem(track, 1);
      break;
    case 2: 
      setRingtoneFromItem(track, 2);
      break;
    // Menu group 3 maps to sound type 4, the alarm value accepted by ringtoneTypeName.
    case 3: 
      setRingtoneFromItem(track, 4);
      break;
    default: 
      break;
    }
    this.pendingPermissionType = -1;
    this.pendingPermissionTrack = -1;
  }
  
  /**
   * Asks the manager service to read the saved playlist file with the given maximum age; the
   * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate and onRestart
   * pass 86,400,000 ms, that is one day, and onCreate passes 0 while track info is shown or
   * restored.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.action.LOAD", null, this, Radio171485_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio171485_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * One click listener serves both buttons and tells them apart by which; the cancel listener
   * covers back or outside taps, which trigger neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Clears the task and pending item, as showTrackInfo does, for the track-info helpers.
   */
  void releaseTrackInfoTask()
  {
    this.metadataTask = null;
    this.pendingItem = null;
  }
  
  /**
   * Freshly fetched info starts at the top, as in showTrackInfo.
   */
  void buildTrackInfoDialog()
  {
    this.trackInfoScrollY = 0;
  }
  
  /**
   * Clears the task and pending item at once, so a save taken before the post runs records no
   * lookup in progress. The dialog work is posted to the main thread, where it removes the
   * progress dialog, fills the fields, resets the scroll and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final StreamStats stats)
  {
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio171485.this.removeDialog(3);
          Radio171485.this.applyStreamStats(item, stats);
          Radio171485.this.trackInfoScrollY = 0;
          Radio171485.this.showingTrackInfo = true;
          Radio171485.this.showDialog(2);
          Radio171485.this.isNewTrackHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Both the activity's playlist and the service's playlist are updated because they can be
   * separate instances; the mode name is stored under "PLAYLIST_MODE" and commit writes it before
   * returning. A null or empty message shows no toast, which is how the options menu changes it
   * silently.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPlaylistPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Same pattern as setShuffleMode, except the service gets the mode through its own setter; the
   * name is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPlaylistPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Fills the dialog fields from stream stats; StreamStats.empty() is compared by identity and
   * treated like null, giving the plain title and no stats section. With stats, the current song
   * follows the title after a blank line, for example "Station" and "Tune" give "Station", an
   * empty line, then "Tune", and the stats text lists status, listeners, peak, maximum and bitrate
   * on five lines. Artist, album and year are emptied so their rows hide.
   */
  private void applyStreamStats(AudioItem item, StreamStats stats)
  {
    String shoutcastText;
    if ((stats != null) && (stats != StreamStats.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  private void updatePlayButtons(boolean playing)
  {
    // Pause is shown only while the service plays this activity's playlist; playback of another
    // playlist keeps the play button visible.
    boolean showPause = (playing) && (isPlaylistPlaying());
    if (this.playButton == null) {
      // Buttons are looked up lazily because this can run from a broadcast before the fields were
      // set; 8 is GONE and 0 VISIBLE.
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  /**
   * True for a non-null URL other than the one remembered in lastBadHtml; a null URL gives false.
   */
  private boolean isNewTrackHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Needs a bound cache service and a non-empty name, then checks that the file exists at the path
   * the service gives for that name.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * Stores the pending pair, then on confirmation opens the system screen that grants this package
   * permission to change system settings, using request code 50. onActivityResult checks the
   * permission again and continues through setRingtoneWithPermission; declining or cancelling
   * clears the pair.
   */
  private void requestWriteSettingsPermission(int type, int track)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
          Radio171485.this.startActivityForResult(intent, 50);
          return;
        case -2: 
        default: 
          Radio171485.this.pendingPermissionType = -1;
          Radio171485.this.pendingPermissionTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio171485.this.pendingPermissionType = -1;
        Radio171485.this.pendingPermissionTrack = -1;
      }
    });
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Hands a freshly loaded playlist to the service while keeping what is playing. If the service
   * holds a playlist that is neither equal to our previous one nor the same as the loaded one, it
   * returns without handing anything over. Otherwise, when the service's index no longer points at
   * its current item, the index is found again in the loaded list by item and then by URI. For
   * example, a stale index 4 whose current item now sits at 2 becomes 2; the service's player
   * state is then copied over.
   */
  private void applyPlaylistToService(Playlist loaded)
  {
    if ((this.audioService != null) && (loaded != null))
    {
      Playlist current = this.audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // When the service already holds our previous playlist, the index search is skipped and
        // only the player state is copied.
        if (!current.isEqualTo(this.playlist))
        {
          if (!current.isSameAs(loaded)) {
            return;
          }
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(loaded);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * A colour of -1 means the text colour of the toolbar theme; any other value is used as given.
   * The tint is then derived from the theme and that colour. The colour is applied to the play,
   * pause and stop icons with SRC_IN, which recolours them while keeping their shape, and to the
   * title and time texts.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
      }
    }
    else
    {
      this.controlColor = color;
    }
    // The tint starts as the control colour and is replaced only when the toolbar theme attribute
    // resolves.
    this.tintColor = this.controlColor;
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeRes), this.controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.controlColor);
    }
    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(this.controlColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Takes a sound type of 1, 2 or 4 rather than a menu group. It refuses, with a toast, when
   * external storage is not mounted, there is no playlist, the index is invalid, the item is a
   * live stream, or a ringtone is asked for on a device without telephony. Otherwise it passes the
   * item, the playlist folder and the type to SetRingtoneService.
   */
  private void setRingtoneFromItem(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  private void setTimeText(String text)
  {
    if (this.timeView == null) {
      this.timeView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.timeView != null) {
      this.timeView.setText(text);
    }
  }
  
  /**
   * The index is set on our playlist first so it is remembered even when the service is not bound.
   * Playback starts only when the adapter has an item at that index and the service exists.
   * Clearing titleView makes the next syncPlaybackState rewrite the title for the new track.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
      startService(intent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        // The same play intent is used for binding; flag 1 is BIND_AUTO_CREATE, and
        // onServiceConnected then syncs the UI, so no sync is done here.
        bindService(intent, this.audioConnection, 1);
        return;
      }
      syncPlaybackState();
    }
  }
  
  private void setTitleText(String text)
  {
    // statusText is stored before the view lookup so that it is saved even when the title view is
    // not there.
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Only sound types 1, 2 and 4 are accepted and anything else throws, so callers holding menu
   * group 3 must map it to 4 first.
   */
  private String ringtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
    case 1: 
      resId = R.string.ringtone;
      break;
    case 2: 
      resId = R.string.notification_sound;
      break;
    case 4: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  
  private static String analyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Starts a full rebuild of the playlist from the resource arrays. The manager reads the starting
   * playlist from its shared slot, so setSharedPlaylist must run before startService. Repeat is
   * reset to OFF while shuffle keeps the current mode. The manager saves after expanding, and
   * PLAYLIST_EXPANDED later hides the spinner shown here.
   */
  private void loadExpandedPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio171485_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio171485/radio_playlist_472735_260045_171485";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio171485_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio171485_track_files);
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio171485_track_titles);
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio171485_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio171485_track_types);
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio171485_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }
  
  /**
   * Creates the adapter on first use and later only swaps its playlist. It restores the scroll
   * position saved under "listIndex" by savePlaylistState, then handles any pending autoplay.
   * Without a bound service the autoplay flags stay set for onServiceConnected.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio171485));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Autoplay starts only while the service is stopped, or paused on a different playlist.
      // Pending autoplay is cleared either way so it never fires twice.
      if (this.pendingAutoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.pendingAutoPlayTrack);
        }
        this.pendingAutoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * A named preferences file for shuffle and repeat, separate from the per-activity getPreferences
   * file that holds list position and player state.
   */
  private SharedPreferences getPlaylistPrefs()
  {
    return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Takes the mode from the activity's playlist, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Records the first fully visible row, or 0 when none is fully visible (-1), together with the
   * playlist's player state name and current index; nothing is written before the layout manager
   * exists.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when the bound service holds a playlist that isSameAs ours; it gates the broadcast
   * handling, the pause button and whether prev and next go to the service.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.timeView != null))
    {
      this.blinker.stop();
      this.timeView.setVisibility(0);
    }
  }
  
  /**
   * From API 23 writing system settings needs a runtime grant that Settings.System.canWrite
   * reports; earlier versions give it with the manifest, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager is treated as having telephony; phone type 0 (PHONE_TYPE_NONE)
   * means no phone, which hides and blocks the ringtone option.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private void showRefreshSpinner()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      // Replaces the refresh icon with the refresh_progress layout until hideRefreshSpinner
      // restores it.
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      // no menu item yet; start the progress once the options menu is created
      pending = true;
    }
    this.progressVisible = pending;
  }
  
  /**
   * Looks up the seek bar again when the field was cleared by onStop, then zeroes it and the time
   * label.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  /**
   * Clears progressVisible too, so a later onCreateOptionsMenu does not bring the spinner back.
   */
  private void hideRefreshSpinner()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    }
    this.progressVisible = false;
  }
  
  /**
   * Updates the controls only while the service plays our playlist. The title is written only when
   * titleView is null, which follows onStop or playTrack, so fresher text from broadcasts is not
   * overwritten otherwise. Any queued ticker is removed before re-posting, so at most one polling
   * chain runs.
   */
  private void syncPlaybackState()
  {
    if ((this.audioService != null) && (isPlaylistPlaying()))
    {
      if (this.audioService.hasCurrentTrack())
      {
        if (this.titleView == null) {
          setTitleText(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeView != null)) {
          this.timeView.removeCallbacks(this.progressTicker);
          this.timeView.postDelayed(this.progressTicker, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The manager reads the playlist to save from its shared slot, so it is placed there before the
   * SAVE intent is sent.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.action.SAVE", null, this, Radio171485_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio171485_playlist.json");
    Radio171485_PlaylistManager.setSharedPlaylist(this.playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  @Override
  public final void onItemClick(int index)
  {
    // A negative index, such as -1 for a row with no adapter position, is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry uses the action as its group id and the row index as its item id;
   * onContextItemSelected reads both back. The track-info entry is added only when the row has an
   * item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
      if ((this.ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio171485_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Delegates to the static checker shared by every instance of this class.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes from requestWriteSettingsPermission. The permission is checked again
    // because the user may have left the settings screen without granting it, and the ringtone
    // flow continues only when both pending values are still set.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
          setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
        }
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play hands our playlist to the service and starts the play action at the playlist's current
   * index, or 0 without a playlist. Prev and next go to the service only while it plays our
   * playlist; otherwise they just move the selection locally and redraw the rows. Shuffle toggles
   * between SEQUENTIAL and SHUFFLE.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when the
      // playlist has no mode.
      Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default: 
        return;
      }
    }
  }
  
  /**
   * The item id is the row index and the group id the action, as set in onCreateItemContextMenu;
   * -1 means the item did not come from a row menu and goes to the superclass. Known groups whose
   * conditions fail fall through to the final return, so they are still reported as handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          selected.type.isLive();
          // Showing dialog 3 runs onPrepareDialog, which starts the lookup for pendingItem, so the
          // field must be set first.
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      // Sound groups need write-settings permission first and storage permission after it; each
      // step stores the pending pair so the flow can resume from its callback.
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, itemId);
          return true;
        }
        requestWriteSettingsPermission(1, itemId);
        return true;
      }
      break;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, itemId);
          return true;
        }
        requestWriteSettingsPermission(2, itemId);
        return true;
      }
      break;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, itemId);
          return true;
        }
        requestWriteSettingsPermission(3, itemId);
        return true;
      }
      break;
    case 4: 
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String text = nowPlayingText(selected);
            // nowPlayingText with nothing to show equals listening_to with an empty argument; that
            // case shares the app name instead.
            String shareText = text.equals(getString(R.string.listening_to, "")) ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLive()))
        {
          // Each PendingIntent gets a fresh request code from IdGenerator, because PendingIntents
          // with equal intents and the same request code would be the same object and a later one
          // would reuse an earlier one.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = selected.title;
          // The play intent to fire after the download carries the row index, the player type, the
          // playlist id, the manager's action prefix, the title when there is one, and a
          // PendingIntent that reloads the saved playlist file.
          Intent playIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX", Radio171485_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
          }
          Intent loadIntent = Radio171485_PlaylistManager.createLoadIntent(this, "Radio171485_playlist.json");
          playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          if (this.audioCacheService != null)
          {
            this.audioCacheService.enqueueDownload(selected.uri, false, true, autoplayIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(downloadIntent);
          }
          analyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLive()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.downloadFile(selected.uri);
            return true;
          }
          Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", selected.uri);
          downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.audioCacheService.cancelDownload(selected.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop act only on the row that is current in the service's playlist when it is
      // ours; other rows fall through untouched.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        // For the playing row the service position is reset as well as the cached progress; for
        // other rows only the cache entry is reset, which needs a bound cache service.
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.resetPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.removeCachedFile(selected.uri);
            return true;
          }
          Intent deleteIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", selected.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio171485_activity_title);
    // The controls stub is replaced by radio_controls; an inflated id of -1 (NO_ID) keeps the
    // layout's own id, which onToolbarSwatchReady later looks up. If inflation yields nothing, the
    // stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getAccentColor(this);
    }
    boolean restoringTrackInfo;
    // Restoring state brings back the dialog fields, the title text and the menu flags; a restored
    // pendingItem counts as showing track info, so the playlist below is loaded without age limit.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The launch intent's autoplay track is read only on a fresh start, so recreating the activity
    // does not play it again.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist, and a spinner is shown if it is expanding.
    if (!Radio171485_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio171485_track_types, R.array.Radio171485_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // 86,400,000 ms is one day; 0 is passed while track info is shown or restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built straight from the resource arrays and shown at once,
        // with repeat OFF and the current shuffle mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio171485/radio_playlist_472735_260045_171485";
        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio171485_track_files, R.array.Radio171485_track_titles, R.array.Radio171485_track_descriptions, R.array.Radio171485_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.id = getClass().getName();
        this.playlist = tracksExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio171485_track_types, R.array.Radio171485_track_files);
      }
      if (Radio171485_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // Stream 3 is STREAM_MUSIC, so the hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    applyToolbarColors(-1);
  }
  
  /**
   * Dialog 2 is the track-info view and dialog 3 the progress spinner shown during a lookup; the
   * content of both is set in onPrepareDialog on each showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Clearing the flag stops a recreated activity from reopening the dialog.
          Radio171485.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio171485.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling stops the lookup and removes the dialog so the next request builds it
          // again; with no task running, the cancel leaves the fields alone.
          if (Radio171485.this.metadataTask != null)
          {
            Radio171485.this.metadataTask.cancel(true);
            Radio171485.this.metadataTask = null;
            Radio171485.this.pendingItem = null;
            Radio171485.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // Action flag 2 is SHOW_AS_ACTION_ALWAYS, keeping share on the bar.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh entry is kept only when the playlist can be refreshed; a spinner requested
    // before the menu existed is replayed here.
    if (this.refreshNeeded)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressVisible) {
        showRefreshSpinner();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancelling the lookup stops its callback from touching this activity after it is gone.
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaylistState();
      // The list position is saved first so refreshPlaylistView can scroll back to it after the
      // rebuild.
      loadExpandedPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // Prefers the service's now-playing text, unless it is the no_track string, and appends the
      // URI of a remote current item. Otherwise it uses nowPlayingText on the playlist's current
      // item, and an empty result shares the app name instead.
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String trackName = this.audioService.getNowPlayingText();
        if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackName);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = nowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here keeps the list position and player state even if the process is ended while in
    // the background.
    savePlaylistState();
    this.retainingInstance = false;
  }
  
  /**
   * For dialog 2 each section is shown only when its text is non-empty, with heading and divider
   * hidden along with it; the title falls back to track_has_no_title. For dialog 3 the lookup for
   * pendingItem is started here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is posted because the dialog content has not been laid out yet, and
            // scrolling now would have no effect.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio171485.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
      return;
    }
    if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          // live streams: query the server stats unless this stream already failed
          if (isNewTrackHtml(item.uri))
          {
            this.pendingItem = item;
            StreamInfoTask statsTask = new StreamInfoTask(new Radio171485StreamCallback(this, item));
            this.metadataTask = statsTask;
            statsTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamStats.empty());
          return;
        }
        this.pendingItem = item;
        Radio171485TrackInfoCallback metadataListener = new Radio171485TrackInfoCallback(this, item);
        // Assets are opened under the playlist folder when there is one, for example folder
        // "music" and URI "a.mp3" give "music/a.mp3"; other non-live items are looked up by URI
        // with StreamMetadataTask.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          this.metadataTask = assetTask;
          try
          {
            String url = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // A failed open clears the lookup and posts a runnable built for this item, so the
            // progress dialog does not stay on screen.
            e.printStackTrace();
            this.metadataTask = null;
            this.pendingItem = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new Radio171485RefreshRunnable(this, item));
            }
            return;
          }
        }
        StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
        this.metadataTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // There is no item to look up, for example after a restore with nothing pending, so the
      // progress dialog is removed and the error toast shown.
      if (this.mainHandler != null) {
        this.mainHandler.post(new Radio171485ToastRunnable(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the menu groups passed by setRingtoneWithPermission; grant value 0 is
   * PERMISSION_GRANTED, and group 3 maps to sound type 4. The pending pair is cleared whatever the
   * result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(this.pendingPermissionTrack, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(this.pendingPermissionTrack, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(this.pendingPermissionTrack, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionType = -1;
    this.pendingPermissionTrack = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed: EXPANDED status triggers a new expand, and SAVED
    // reloads the file with a one-day maximum age.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio171485_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        loadExpandedPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The pending item is saved so that a lookup interrupted by recreation restarts afterwards.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is open; otherwise the
    // stored value is kept.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binding sends the START action with player type 3; the bind flags prevent a second request
    // while one is pending.
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, 1);
    }
    // Each receiver is registered with LocalBroadcastManager, so only broadcasts from this process
    // arrive; the null checks stop a second registration, and onStop nulls the fields again.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Covers a service that is already bound, whose connection callback will not fire again.
    syncPlaybackState();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saving is skipped while the manager is saving or expanding.
    if ((this.playlistExpandable) && (!Radio171485_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if ((this.serviceBound) || (this.serviceBindRequested))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Stops the polling ticker; titleView and seekBar are cleared so the next sync writes the
    // title again and looks the seek bar up afresh.
    if (this.timeView != null) {
      this.timeView.removeCallbacks(this.progressTicker);
    }
    this.titleView = null;
    this.seekBar = null;
    hideRefreshSpinner();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    // A swatch of -1 leaves the controls background unchanged, but the text colour is still
    // applied.
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies playlists sent by the manager. For PLAYLIST_LOADED, whether the service should follow
   * is decided before the field is replaced, using the old playlist. The loaded playlist gets
   * repeat OFF and the current shuffle mode, is merged into the service, shown and saved.
   * PLAYLIST_NOT_LOADED falls back to a full expand.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean syncService = false;
      if (loaded)
      {
        if ((Radio171485.this.audioService != null) && ((Radio171485.this.audioService.getPlaylist() == null) || (Radio171485.this.audioService.getPlaylist().isSameAs(Radio171485.this.playlist)))) {
          syncService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio171485.this.getShuffleMode();
        Playlist loadedPlaylist = Radio171485_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null)
        {
          Radio171485.this.playlist = loadedPlaylist;
          Radio171485.this.playlist.repeatMode = repeatMode;
          Radio171485.this.playlist.shuffleMode = shuffleMode;
          Radio171485.this.applyPlaylistToService(Radio171485.this.playlist);
          Radio171485.this.refreshPlaylistView();
          Radio171485.this.savePlaylistFile();
          if (syncService)
          {
            Radio171485.this.audioService.setPlaylist(Radio171485.this.playlist);
            Radio171485.this.audioService.playerType = 3;
          }
          Radio171485.this.syncPlaybackState();
          if ((Radio171485.this.audioService != null) && (Radio171485.this.isPlaylistPlaying()) && (Radio171485.this.audioService.getState() == AudioService.PlayerState.Paused)) {
            Radio171485.this.startBlinking();
          }
        }
        return;
      }
      if ("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio171485.this.loadExpandedPlaylist();
        return;
      }
      // Same as the loaded case, without saving, since the expand request asks the manager to
      // save; the spinner is then hidden.
      if ("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio171485.this.audioService != null) && ((Radio171485.this.audioService.getPlaylist() == null) || (Radio171485.this.audioService.getPlaylist().isSameAs(Radio171485.this.playlist)))) {
          syncService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio171485.this.getShuffleMode();
        Playlist expandedPlaylist = Radio171485_PlaylistManager.getSharedPlaylist();
        if (expandedPlaylist != null)
        {
          Radio171485.this.playlist = expandedPlaylist;
          Radio171485.this.playlist.repeatMode = repeatMode;
          Radio171485.this.playlist.shuffleMode = shuffleMode;
          Radio171485.this.applyPlaylistToService(Radio171485.this.playlist);
          Radio171485.this.refreshPlaylistView();
          if (syncService)
          {
            Radio171485.this.audioService.setPlaylist(Radio171485.this.playlist);
            Radio171485.this.audioService.playerType = 3;
          }
        }
        Radio171485.this.hideRefreshSpinner();
        return;
      }
      if ((!"net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("net.mivorio.dev260045.app472735.Radio171485.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          // Only an expand error hides the spinner; save and load errors change nothing here.
          case ERROR_EXPANDING: 
            Radio171485.this.hideRefreshSpinner();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Reacts to service broadcasts only while the service plays our playlist, so events for another
   * playlist leave this screen alone.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio171485.this.isPlaylistPlaying()) {
        return;
      }
      if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state))
        {
        // Preparing shows the new track's text, the pause button and zero progress; Stopped resets
        // progress and blanks the title unless it already reads no_track; Paused shows play and
        // starts blinking. Every state change redraws the rows.
        case Preparing: 
          if (Radio171485.this.audioService != null) {
            Radio171485.this.setTitleText(Radio171485.this.audioService.getNowPlayingText());
          }
          Radio171485.this.updatePlayButtons(true);
          Radio171485.this.stopBlinking();
          if (Radio171485.this.seekBar != null) {
            Radio171485.this.seekBar.setProgress(0);
          }
          Radio171485.this.setTimeText("0:00");
          break;
        case Stopped: 
          Radio171485.this.resetProgress();
          Radio171485.this.updatePlayButtons(false);
          Radio171485.this.stopBlinking();
          if ((Radio171485.this.statusText != null) && (!Radio171485.this.statusText.equals(Radio171485.this.getString(R.string.no_track)))) {
            Radio171485.this.setTitleText("");
          }
          break;
        case Playing: 
          // syncPlaybackState restarts the once-a-second ticker for the new playback.
          Radio171485.this.syncPlaybackState();
          Radio171485.this.updatePlayButtons(true);
          Radio171485.this.stopBlinking();
          break;
        case Paused: 
          Radio171485.this.updatePlayButtons(false);
          Radio171485.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Radio171485.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio171485.this.seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
          Radio171485.this.seekBar.setProgress(position);
          Radio171485.this.setTimeText(TimeFormat.format(position));
          return;
        }
        int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
        Radio171485.this.setTimeText(TimeFormat.format(position));
        return;
      }
      if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a non-empty one is blanked while the service is stopped
        // and the title does not already read no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Radio171485.this.audioService != null) && (Radio171485.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Radio171485.this.statusText != null) && (!Radio171485.this.statusText.equals(Radio171485.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Radio171485.this.getString(R.string.no_track);
        }
        Radio171485.this.setTitleText(nowPlaying);
        return;
      }
      if ((!"net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) && ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio171485.this.setTitleText(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles cache entries with files on disk and with playback, then redraws the list when
   * anything changed. owner must be set before execute because doInBackground reads it without a
   * check.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio171485 owner;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.owner.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.owner.audioCacheService != null))
      {
        boolean wifiConnected = NetworkState.isAvailable();
        boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
        if (this.owner.audioService != null)
        {
          boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty() for
          // the current-item test, and the samePlaylist checks keep any row from being treated as
          // current.
          AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.owner.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.owner.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (this.owner.audioCacheService.hasEntry(url))
              {
                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  // A cached flag is cleared unless the network is available and the file exists;
                  // an unflagged DOWNLOADED entry is flagged under those conditions and otherwise
                  // reset to NONE.
                  if (!((wifiConnected) && (this.owner.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.owner.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((wifiConnected) && (this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                    this.owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    this.owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when downloads are allowed; a PLAYING or
                // STREAMING entry on a row that is not current becomes STOPPED.
                if ((autoDownloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                    this.owner.audioCacheService.downloadFile(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row's entry mirrors the service: STREAMING or PLAYING while it plays,
              // PAUSED while paused, and untouched otherwise.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.owner.audioCacheService.setItemState(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the cached-file checks run; entries needing no change are
          // skipped with continue so changed stays false for them.
          int count = this.owner.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.owner.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (this.owner.audioCacheService.hasEntry(url))
              {
                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  if ((wifiConnected) && (this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.owner.audioCacheService.setItemFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((wifiConnected) && (this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                    this.owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    this.owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService cacheService = this.owner.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task or one that changed nothing leaves the list alone.
      if ((!isCancelled()) && (changed) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

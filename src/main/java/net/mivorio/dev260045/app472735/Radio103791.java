/*
 * Drives a radio screen that lists a playlist of streams and tracks, plays them through a bound
 * AudioService and keeps the on-screen controls in step with that service. The playlist reaches
 * the activity in one of two ways: it is built straight from resource arrays, or it is requested
 * from Radio103791_PlaylistManager as a load or expand and returned through a local broadcast. The
 * playlist field, the audioService reference and the binding flags are shared by the service
 * connection, the three broadcast receivers, the menu handlers and the control-button handler.
 * onCreate sets up views and starts the playlist, onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters. Per-track actions (ringtone,
 * share, download, cache and playback control) and the track-info dialogs hang off the list's
 * context menu.
 */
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons. refreshPlaylistView also passes
 * it to PlaylistAdapter as the row click listener and as the context menu listener, so row taps
 * arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Radio103791 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and needed from onStart onward, where the three receivers are
     * registered with it. onStop unregisters them through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A null value in any of the three receiver fields means that receiver is not registered.
     * onStart creates and registers a receiver only when its field is null, and onStop unregisters
     * it and nulls the field, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Stays null until playerConnection's onServiceConnected takes the service out of the binder,
     * and is cleared in onDestroy. Every use checks for null, because broadcasts, clicks and menu
     * actions can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection is live. serviceBinding is set just before each
     * bindService call. onStart binds only when both are false, which prevents a second bind while
     * one is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private int toolbarColor;
    private int colorOverride = -536870913;
    private int tintColor = -536870913;
    /**
     * -1 marks "not read yet"; onCreate fills it from AppInfo.getAccentColor. The value is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    private TextView titleView;
    private TextView timeView;
    /**
     * Holds the last string given to setTitleText, even when the title view could not be found. It
     * is saved in instance state and compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
     * ringtone request across the permission dialogs and the system write-settings screen. -1 in
     * either means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused with setText, so a run of shuffle and repeat
     * messages shares one Toast object.
     */
    private Toast toast = null;
    private AudioCacheService cacheService;
    private AudioCacheController cacheSession;
    private PlaylistCacheTask cacheTask;
    private Playlist playlist;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * With the initial values only sharing is offered. shareMenuShown separately decides whether
     * the toolbar share action stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * The runnable given to BlinkController flips the time view between visible and invisible each
     * time it runs. blinker.start() is called while the player is paused; every path that calls
     * stop() also forces the view back to VISIBLE, so the time is never left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Holds the visibility that the blinker's next run applies. Starting from false, the first run
     * hides the time and sets the flag to true, the second run shows it again, and so on. The
     * runnable reads the field at run time, so it does not matter that this field is declared
     * after the blinker.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler is tied to the looper of the thread that constructs the activity. The
     * track-info code posts dialog changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected or refreshPlaylistView first finds both
     * playlist and service available consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True when the playlist is obtained through the manager's load and expand round trip rather
     * than built directly. It is saved in instance state, and onRestart and onStop use it to
     * decide whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and playlist are both ready. It ranks below
     * autoPlayIndex and is cleared when either consumer runs. onCreate always resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    private static boolean enabled = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The trackInfo fields are the content of the track-info dialog (id 2). They are filled by
     * showTrackInfo or the TrackInfoListener, read by onPrepareDialog, and written to and read
     * from instance state so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * Non-null while the progress dialog (id 3) is fetching info for this item. It is saved as a
     * parcelable, so a recreated activity can tell that a fetch was in progress, and it is cleared
     * when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the uri of the live stream whose last stats fetch ended with code -1 or -3.
     * hasDifferentHtml compares against it so that stream goes straight to an empty-stats dialog.
     * Because the field is volatile, a write from a task callback is visible to other threads.
     */
    volatile String lastBadHtml;

    private static MivorioActivity.ActivityHelper materialChecker = new MivorioActivity.ActivityHelper();
    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs and also when the menu
     * drops the refresh item; startRefreshAnimation and stopRefreshAnimation act on it only when
     * it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before refreshItem existed. onCreateOptionsMenu
     * then starts the spinner. It is kept in instance state so a spinner requested before
     * recreation still appears.
     */
    private boolean progressPending;
    private boolean refreshNeeded;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the UI thread and makes each playlist item's cache entry agree with both the files
     * on disk and the service's playback state. It returns a Boolean telling onPostExecute whether
     * rows need redrawing. The activity field must be assigned before execute, because
     * doInBackground dereferences it unchecked.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio103791 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // When the network is reported unavailable, isValid is false and every file check
                // below counts as missing. A cached item then loses its cached flag, and a
                // DOWNLOADED item falls back to NONE. isLimited separately decides whether queued
                // downloads may start.
                boolean isValid = NetworkState.isAvailable();
                boolean isLimited = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item matters only when it plays this same playlist.
                    // Otherwise AudioItem.empty() stands in, so no item of this list counts as
                    // playing.
                    boolean ourList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = ourList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks for cancellation on every item and stops early. Entries
                    // already updated keep their new state.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file is gone loses its flag. A DOWNLOADED
                                // entry that is not flagged gets the flag if its file exists and
                                // is reset to NONE otherwise; that branch always counts as a
                                // change.
                                if (cacheInfo.cached) {
                                    boolean fileExists = isValid && activity.cacheFileExists(cacheInfo.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isValid && activity.cacheFileExists(cacheInfo.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued downloads only start when NetworkState.isDownloadAllowed()
                                // allows it, and never for items that are not cacheable or are
                                // live streams.
                                if (isLimited && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!ourList || !isPlaying)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs after the STOPPED reset above, so the current item ends with
                            // the live state: STREAMING or PLAYING while the service plays, PAUSED
                            // while it is paused. A service in any other state leaves the entry's
                            // state untouched.
                            if (ourList && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the flag and file checks run. Downloads
                    // are not started and no playback state is changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
                                if (cacheInfo.cached) {
                                    boolean fileExists = isValid && activity.cacheFileExists(cacheInfo.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isValid && activity.cacheFileExists(cacheInfo.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boxed result is cast back to Boolean in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only if the task was not cancelled and some entry changed. An
            // unchanged list causes no redraw.
            if (!this.isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter rvAdapter = activity.trackList.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles results from Radio103791_PlaylistManager. LOADED adopts and re-saves the loaded
     * list; NOT_LOADED falls back to expanding from resources; EXPANDED adopts the expanded list
     * and stops the spinner; an ERROR with status ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService;
            if ("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list the activity showed until now. It is true when the service has
                // no playlist or holds that same list; only then is the new list also attached to
                // the service below.
                attachToService = Radio103791.this.audioService != null &&
                        (Radio103791.this.audioService.getPlaylist() == null ||
                        Radio103791.this.audioService.getPlaylist().isSameAs(Radio103791.this.playlist));
                // Repeat is reset to OFF for every newly received list. Shuffle comes from
                // getPlaylistMode, called while the old list is still in place, so the previous
                // list's shuffle setting carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio103791.this.getPlaylistMode();
                // A null result from the manager leaves the current playlist, the view and the
                // service untouched.
                Playlist newList = Radio103791_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio103791.this.playlist = newList;
                    Radio103791.this.playlist.repeatMode = repeatMode;
                    Radio103791.this.playlist.shuffleMode = shuffleMode;
                    Radio103791.this.syncServicePlaylist(Radio103791.this.playlist);
                    Radio103791.this.refreshPlaylistView();
                    Radio103791.this.savePlaylist();
                    if (attachToService) {
                        Radio103791.this.audioService.setPlaylist(Radio103791.this.playlist);
                        // The same player type value is set on every hand-off to the service in
                        // this activity.
                        Radio103791.this.audioService.playerType = 3;
                    }

                    Radio103791.this.updateNowPlaying();
                    // A list adopted while the service is paused on it starts the time blinking
                    // right away, without waiting for the next state broadcast.
                    if (Radio103791.this.audioService != null &&
                            Radio103791.this.isPlayingPlaylist() &&
                            Radio103791.this.audioService.getState() == AudioService.PlayerState.Paused &&
                            Radio103791.this.blinker != null) {
                        Radio103791.this.blinker.start();
                    }
                }
            } else {
                String errorMessage;
                if ("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // When no saved list could be loaded, expanding from the resource arrays takes
                    // over; expandPlaylist also starts the refresh spinner.
                    Radio103791.this.expandPlaylist();
                } else if ("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Mirrors the LOADED branch, with two differences: nothing is saved here,
                    // because the expand request already asked the manager to save afterwards, and
                    // the now-playing text is not refreshed. The spinner is stopped even when no
                    // list came back.
                    attachToService = Radio103791.this.audioService != null &&
                            (Radio103791.this.audioService.getPlaylist() == null ||
                            Radio103791.this.audioService.getPlaylist().isSameAs(Radio103791.this.playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = Radio103791.this.getPlaylistMode();
                    Playlist newList = Radio103791_PlaylistManager.getCurrentPlaylist();
                    if (newList != null) {
                        Radio103791.this.playlist = newList;
                        Radio103791.this.playlist.repeatMode = repeatMode;
                        Radio103791.this.playlist.shuffleMode = shuffleMode;
                        Radio103791.this.syncServicePlaylist(Radio103791.this.playlist);
                        Radio103791.this.refreshPlaylistView();
                        if (attachToService) {
                            Radio103791.this.audioService.setPlaylist(Radio103791.this.playlist);
                            Radio103791.this.audioService.playerType = 3;
                        }
                    }

                    Radio103791.this.stopRefreshAnimation();
                } else if ("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra names a PlaylistStatus constant. PlaylistStatus.valueOf
                    // throws IllegalArgumentException on a name that is not a constant.
                    errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                    if (errorMessage != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorMessage);
                        switch (playlistStatus) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                Radio103791.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * activity's playlist; everything else is dropped, so another screen's playback never changes
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio103791.this.isPlayingPlaylist()) {
                String stateString;
                AudioService.PlayerState state;
                String nowPlayingText;
                if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or names no PlayerState.
                    state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        // Paused shows the play button and blinks the time. Playing and Preparing
                        // show the pause button and stop the blinking. Preparing also takes the
                        // title from the service and resets the time to 0:00.
                        case Paused:
                            Radio103791.this.updatePlayPauseButtons(false);
                            if (Radio103791.this.blinker != null) {
                                Radio103791.this.blinker.start();
                            }
                            break;
                        case Playing:
                            Radio103791.this.updateNowPlaying();
                            Radio103791.this.updatePlayPauseButtons(true);
                            if (Radio103791.this.blinker != null && Radio103791.this.timeView != null) {
                                Radio103791.this.blinker.stop();
                                Radio103791.this.timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (Radio103791.this.audioService != null) {
                                nowPlayingText = Radio103791.this.audioService.getNowPlayingText();
                                Radio103791.this.setTitleText(nowPlayingText);
                            }

                            Radio103791.this.updatePlayPauseButtons(true);
                            if (Radio103791.this.blinker != null && Radio103791.this.timeView != null) {
                                Radio103791.this.blinker.stop();
                                Radio103791.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio103791.this.seekBar != null) {
                                Radio103791.this.seekBar.setProgress(0);
                            }

                            Radio103791.this.setTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so it is looked up again here. A stopped player
                        // blanks the title unless the title already reads no_track.
                        case Stopped:
                            if (Radio103791.this.seekBar == null) {
                                Radio103791.this.seekBar = (SeekBar) Radio103791.this.findViewById(R.id.seekbar);
                            }

                            if (Radio103791.this.seekBar != null) {
                                Radio103791.this.seekBar.setProgress(0);
                            }

                            Radio103791.this.setTimeText("0:00");
                            Radio103791.this.updatePlayPauseButtons(false);
                            if (Radio103791.this.blinker != null && Radio103791.this.timeView != null) {
                                Radio103791.this.blinker.stop();
                                Radio103791.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio103791.this.statusText != null && !Radio103791.this.statusText.equals(Radio103791.this.getString(R.string.no_track))) {
                                Radio103791.this.setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows so each row's play or pause mark follows
                    // the service. trackList is assumed non-null because onCreate sets it.
                    RecyclerView.Adapter adapter = Radio103791.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage;
                    // The position extra drives both the seek bar and the time text. Without a
                    // seek bar only the text is updated, and a missing extra reads as 0.
                    if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio103791.this.seekBar != null) {
                            int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                            Radio103791.this.seekBar.setProgress(seekPosition);
                            errorMessage = TimeFormat.format(seekPosition);
                            Radio103791.this.setTimeText(errorMessage);
                        } else {
                            int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                            stateString = TimeFormat.format(seekPosition);
                            Radio103791.this.setTimeText(stateString);
                        }
                    } else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty or missing text becomes no_track. A non-empty text that arrives
                        // while the service is stopped becomes blank, unless the title currently
                        // reads no_track, which then stays as it is.
                        nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Radio103791.this.getString(R.string.no_track);
                        } else if (Radio103791.this.audioService != null &&
                                Radio103791.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                                Radio103791.this.statusText != null &&
                                !Radio103791.this.statusText.equals(Radio103791.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }

                        Radio103791.this.setTitleText(nowPlayingText);
                    } else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                        // The service's error message replaces the title. A broadcast without a
                        // message leaves the title unchanged.
                        errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio103791.this.setTitleText(errorMessage);
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * From API 23 writing ringtone settings needs the app to be allowed to modify system settings.
     * On earlier releases the check always passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * On connect, the service is taken from the binder and the controls are refreshed. The two
     * playlists are then reconciled: an empty service receives this list; a service already
     * holding the same list supplies its own instance, which the activity and adapter adopt so
     * indices and state match; any other list in the service is left alone. Pending auto-play runs
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder serviceBinder) {

            Radio103791.this.audioService =
                    (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio103791.this.serviceBound = true;
            Radio103791.this.updateNowPlaying();
            if (Radio103791.this.audioService != null &&
                    Radio103791.this.isPlayingPlaylist() &&
                    Radio103791.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Radio103791.this.blinker != null) {
                    Radio103791.this.blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Adopting the service's instance means later index changes made through the
                    // service are seen by this activity and its adapter without copying.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // An explicit autoPlayIndex wins over pendingAutoPlay, and both requests are
                // cleared afterwards so playback starts only once per request.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service gets a file selected and then a load request, in that order. On
     * disconnect the cache session is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder serviceBinder) {

            Radio103791.this.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio103791.this.cacheBound = true;
            Radio103791.this.cacheService.selectFile("audio_cache.dat");
            Radio103791.this.cacheService.requestLoad("Radio103791_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio103791.this.cacheBound = false;
            Radio103791.this.cacheSession = null;
        }
    };

    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and time, then
     * re-posts itself, on the seek bar or on the time view when there is no seek bar, only if
     * playback continues, so polling stops by itself when playback stops. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio103791.this.audioService != null) {
                if (Radio103791.this.seekBar != null) {
                    int currentPosition = Radio103791.this.audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        Radio103791.this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                        Radio103791.this.setTimeText(timeString);
                    } else {
                        Radio103791.this.seekBar.setProgress(currentPosition);
                        Radio103791.this.setTimeText("0:00");
                    }

                    if (Radio103791.this.audioService.isPlaying()) {
                        Radio103791.this.seekBar.postDelayed(Radio103791.this.progressUpdater, 1000L);
                    }
                } else {
                    String timeString;
                    int currentPosition = Radio103791.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        timeString = TimeFormat.format(currentPosition);
                        Radio103791.this.setTimeText(timeString);
                    } else {
                        Radio103791.this.setTimeText("0:00");
                    }

                    if (Radio103791.this.audioService.isPlaying()) {
                        Radio103791.this.timeView.postDelayed(Radio103791.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns false without touching the disk when the cache service is unbound or the name is
     * null or empty. Otherwise the cache service resolves the full path and the file is checked
     * for existence.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist receives the new list directly. A service holding a list
        // that is not equal to the activity's and not the same as the new one is left alone by the
        // early return. For a matching list, the service's current index is kept if its item is
        // the service's current item. Otherwise the new list is searched by item, then by uri.
        // Example: index -1 in the service, with the current item's uri at index 2 of the new
        // list, selects index 2.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's player state, so saveListPosition later
                // records what the service is actually doing.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Formats "title (artist, album, year)" and leaves out missing parts and their commas. For
     * example, title A, artist B and year 1999 with no album give "A (B, 1999)". A remote item
     * gets a space and its uri appended. With no title the uri alone is used, and with neither the
     * listening_to text is built around an empty string, which the share handler then detects.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackInfo = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }

                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + ' ';
                    }

                    trackInfo = trackInfo + item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackInfo);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no index is set and no playback starts.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action in onContextItemSelected, and its item id
        // carries the row position. Track info is offered only for a row that has an item, and the
        // ringtone entry only when a telephony radio is present.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available or it reports any phone type other than
     * NONE. Only a device that explicitly reports no phone radio gets false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        return manager == null || manager.getPhoneType() != phoneType;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone type (1 to 3) that setRingtoneIfPermitted passed. A
        // grant maps it to the matching RingtoneManager type. An empty or denied result does
        // nothing, and the pending request is cleared in every case, including codes delegated to
        // super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Menu groups: 1-3 ringtone/notification/alarm, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int errorMessage = 0;
        Intent shareIntent = null;

        // The item id is the row position given when the menu was built. -1 marks an entry that
        // did not come from this menu, so it goes to super.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The track-info entry only records the item and shows the progress dialog;
        // onPrepareDialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // When system settings cannot be written, the user is first sent to the
                    // write-settings screen. The pending fields then carry the request to
                    // onActivityResult, which retries it.
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                // A disabled group breaks out of the switch and still reaches the final return
                // true, so the selection counts as handled.
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    String shareText;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            shareText = buildListeningText(audioItem);
                            // If the built text names no track, the share falls back to
                            // listening_to with the app name.
                            if (shareText.equals(getString(R.string.listening_to, ""))) {
                                String showName = AppInfo.getAppName(this, accentColor);
                                shareText = getString(R.string.listening_to, showName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download then play. A play intent for AudioService is built with track index, player
            // type, playlist id, manager prefix and title, along with a nested PendingIntent that
            // reloads the saved playlist file. It is wrapped in a PendingIntent that the cache
            // hands back once the file is ready. Each PendingIntent gets its own IdGenerator
            // request code so an earlier one with equal intents is not reused in its place.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int notificationID = IdGenerator.next();
                        Playlist plist = playlist;
                        String name = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", id);
                        intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", plist.id);
                        }

                        intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio103791_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", name);
                        }

                        Intent loadIntent = Radio103791_PlaylistManager.createLoadIntent(this, "Radio103791_playlist.json");
                        int requestCode = IdGenerator.next();
                        PendingIntent pi = PendingIntent.getService(this, requestCode, loadIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT", pi);
                        PendingIntent pending = PendingIntent.getService(this, notificationID, intent, 0);
                        if (pending != null) {
                            // The bound cache service is called directly. Without one, the same
                            // download is requested by starting AudioCacheService with the
                            // DOWNLOAD action, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Downloads without autoplay; live streams and items that are not
                        // downloadable fall through to the final return.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, because no intent fallback exists for
                // it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist is this list. Any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean ourList = playlist.isSameAs(audioService.getPlaylist());
                    if (ourList && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean ourList = playlist.isSameAs(audioService.getPlaylist());
                    if (ourList && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Resets saved progress to 0. For the row the service is currently on, playback is
            // reset too. For any other row only the cache's progress is reset, and that needs the
            // cache service. Rows are redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(audioItem.uri);
                        } else {
                            Intent removeIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then checks the storage permission. With the permission held, the
     * ringtone is set at once and the pending fields are cleared. Without it, a rationale dialog
     * or a direct request follows, and the type doubles as the request code that
     * onRequestPermissionsResult maps back.
     */
    private void setRingtoneIfPermitted(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The
                        // request code is read from the pending field at click time. Declining or
                        // cancelling drops the request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio103791.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"}, Radio103791.this.pendingRingtoneType);
                                break;
                            case -2:
                            default:
                                Radio103791.this.pendingRingtoneType = -1;
                                Radio103791.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio103791.this.pendingRingtoneType = -1;
                        Radio103791.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio103791_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the playlist to the row, then plays only if the adapter supplies an item and the
     * service is bound. Nulling titleView makes updateNowPlaying treat the title as unset and
     * fetch it from the service. If the service is not yet marked bound, the play intent is also
     * used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
            this.startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setRingtone(int pos, int type) {
        // Refuses with a toast when external storage is not mounted, the index is invalid, the
        // item is a live stream, or a ringtone is requested on a device without telephony.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * True only when the service holds a playlist that isSameAs this activity's. The receivers and
     * the control updates use it to ignore playback belonging to other lists.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private String ringtoneTypeName(int type) {
        int typeStringResourceId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringResourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResourceId = R.string.ringtone;
                break;
            default:
                // Callers pass only the three RingtoneManager types handled above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(typeStringResourceId);
    }

    /**
     * The mode is applied to both the activity's and the service's playlist objects, which may be
     * different instances, and its enum name is stored under PLAYLIST_MODE. commit writes
     * synchronously. The toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist currentPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the repeat mode through its setter, while the activity's playlist field
     * is set directly. The enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private static String analyticsEventName() {
        // Lower-cases the activity type and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        // Both dialog buttons share this listener. OK opens the system write-settings screen for
        // this package with request code 50, and onActivityResult resumes the request from there.
        // Cancel, or dismissing the dialog, clears the pending request.
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Radio103791.this.pendingRingtoneType = -1;
                        Radio103791.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio103791.this.pendingRingtoneType = -1;
                Radio103791.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener is installed on both buttons, so handlers must tell them apart by the
        // which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTitleText(String titleString) {
        // statusText is updated before the view lookup, so the title is saved and restored even
        // while the view is absent.
        this.statusText = titleString;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleString);
        }

    }

    private void setTimeText(String timeString) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(timeString);
        }

    }

    private void expandPlaylist() {
        // A placeholder list built by the expander is published as the manager's current playlist
        // before the EXPAND request starts. The request names the resource arrays for files,
        // titles, descriptions and types, plus the save file, and asks for a save afterwards. The
        // result returns as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio103791_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103791/radio_playlist_472735_260045_103791";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Playlist currentPlaylist = expander.build();
        Radio103791_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio103791_track_files);
        expandIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio103791_track_titles);
        expandIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio103791_track_descriptions);
        expandIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio103791_track_types);
        expandIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
                "Radio103791_playlist.json");
        expandIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.action.SAVE", null,
                this, Radio103791_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
                "Radio103791_playlist.json");
        // The list to save is handed over as the manager's current playlist before the SAVE
        // request is sent.
        Radio103791_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void loadPlaylist(long ageInMilliseconds) {
        // The maximum age is passed to the manager with the file name. A PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast answers the request, and the latter makes the receiver
        // fall back to expanding.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.action.LOAD", null,
                this, Radio103791_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
                "Radio103791_playlist.json");
        loadIntent.putExtra(
                "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the "listIndex" that saveListPosition stored. Auto-play runs only when the service is
     * stopped, or is paused on another list; && binds tighter than ||, so a service paused on this
     * same list keeps its paused track. Both auto-play requests are consumed here.
     */
    private void refreshPlaylistView() {
        if (this.trackList != null) {
            PlaylistAdapter adapter;
            if (this.trackList.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio103791);
                this.trackList.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if (this.autoPlayIndex >= 0) {
                    isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else {
                    // With no auto-play pending there is nothing left to do; pendingAutoPlay is
                    // already false, so returning before the reset changes nothing.
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int toolbar) {
        // -1 means no palette colour, and the control bar keeps its background. The toolbar value
        // is passed on in either case.
        if (palette != -1) {
            this.toolbarColor = palette;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(toolbar);
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back in order: the activity's playlist, then the service's shuffle mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode pListMode = null;
        if (pListMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            pListMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return pListMode;
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // playlist's player state and current index, in the activity's private preferences.
        // refreshPlaylistView scrolls back to that row.
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio103791_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            // onToolbarSwatchReady can then still find them by R.id.music_controls.
            viewStub.setInflatedId(-1);
            View mainView = viewStub.inflate();
            if (mainView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // Despite its name, savedHadError ends up true when the saved state was showing track info
        // or was still fetching it.
        boolean savedHadError = false;
        if (bundle != null) {
            savedHadError = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = savedHadError;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                savedHadError = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            // Auto-play extras are read only on a fresh launch, so recreating the activity, for
            // example on rotation, does not start the track again.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast is
        // awaited instead. Otherwise an expandable list is loaded from its saved file, and a
        // non-expandable one is built at once from the resource arrays.
        if (!Radio103791_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio103791_track_types,
                    R.array.Radio103791_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long expiration;
                // A max age of 0 is sent instead of a day when the restored state was showing or
                // fetching track info.
                if (!this.showingTrackInfo && !savedHadError) {
                    expiration = 86400000L; // one day
                } else {
                    expiration = 0L;
                }

                this.loadPlaylist(expiration);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio103791/radio_playlist_472735_260045_103791";
                expander = expander.fromResources(this,
                        R.array.Radio103791_track_files,
                        R.array.Radio103791_track_titles,
                        R.array.Radio103791_track_descriptions,
                        R.array.Radio103791_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they were already
            // restored from the bundle.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio103791_track_types,
                                R.array.Radio103791_track_files);
            }

            if (Radio103791_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while it
        // is fetched. Managed dialogs are created once and then reused until removeDialog, so
        // trackInfoView stays valid for onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio103791.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio103791.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog so the
                // next request builds a fresh one. Without a running task the cancel does nothing
                // more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio103791.this.metadataTask != null) {
                            Radio103791.this.metadataTask.cancel(true);
                            Radio103791.this.metadataTask = null;
                            Radio103791.this.pendingItem = null;
                            Radio103791.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                // The title always appears, with a fallback text when it is empty. Artist, album,
                // year, stream stats and description each show their heading, separator line and
                // text only when the value is non-empty, and are otherwise collapsed with GONE.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the description has been laid
                                // out, so the restored trackInfoScrollY can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio103791.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch for pendingItem. A live stream gets a StreamInfoTask, unless
                // its uri is the last one that failed, in which case empty stats are shown at
                // once. A non-live asset gets an AssetInfoTask and any other item a
                // StreamMetadataTask. With no pending item, the dialog is removed.
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        if (this.hasDifferentHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                                // Codes -1 and -3 mark the stream as bad, so it is not fetched again.
                                @Override
                                public final void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        Radio103791.this.lastBadHtml = html;
                                    }
                                }

                                @Override
                                public final void onStreamStats(StreamStats streamStatsArg) {
                                    Radio103791.this.showTrackInfo(audioItem, streamStatsArg);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            this.showTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;
                        // Closes the progress dialog and fills the info fields: title and
                        // description come from the item, and album, artist and year from the
                        // result, or empty strings when info is null. It then shows the info
                        // dialog.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                Radio103791.this.metadataTask = null;
                                Radio103791.this.pendingItem = null;
                                Radio103791.this.removeDialog(3);
                                Radio103791.this.trackInfoTitle = audioItem.title;
                                Radio103791.this.trackInfoAlbum = info != null ? info.album : "";
                                Radio103791.this.trackInfoArtist = info != null ? info.artist : "";
                                Radio103791.this.trackInfoYear = info != null ? info.year : "";
                                Radio103791.this.trackInfoShoutcast = "";
                                Radio103791.this.trackInfoDescription = audioItem.description;
                                Radio103791.this.trackInfoScrollY = 0;
                                Radio103791.this.showingTrackInfo = true;
                                Radio103791.this.showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.metadataTask = assetTask;

                            try {
                                String filename = audioItem.uri;
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                                // Assets live under the playlist's folder when one is set, so
                                // "folder" and "file" are opened as "folder/file". A null or empty
                                // folder leaves the name unchanged.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filename = playlistFolder + "/" + filename;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio103791.this.showTrackInfo(audioItem, (StreamStats) null);
                                            Radio103791.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            this.metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // Removal is posted rather than done directly because onPrepareDialog is still
                    // preparing this same dialog.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio103791.this.removeDialog(3);
                        }
                    });
                }
                break;
        }

    }

    private boolean hasDifferentHtml(String html) {
        // A null uri returns false, so such an item shows empty stats and is never queried.
        boolean different = html != null && !html.equals(this.lastBadHtml);
        return different;
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callback does not touch a destroyed activity. The
        // service reference is dropped as well.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored on every pause so refreshPlaylistView can restore it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // The share item is pinned to the toolbar when shareMenuShown, and removed otherwise.
        if (this.shareMenuShown) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays in the menu only for lists built through the manager. A spinner requested
        // before the menu existed, recorded in progressPending, is started now that refreshItem is
        // set.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered in progressPending. For example, a spinner
        // requested in onCreate is shown later by onCreateOptionsMenu.
        boolean startPending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startPending = false;
        }
        this.progressPending = startPending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressPending = false;
    }

    private void updateNowPlaying() {
        // Acts only while the service plays this activity's list. The title is fetched only when
        // titleView is null, which happens after playTrack or onStop clears it. removeCallbacks
        // before postDelayed keeps a single progress poll scheduled.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            String timeString;
            if (this.audioService.hasCurrentTrack()) {
                String currentTitle;
                if (this.titleView == null) {
                    currentTitle = this.audioService.getNowPlayingText();
                    this.setTitleText(currentTitle);
                }

                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    timeString = TimeFormat.format(currentPosition);
                    this.setTimeText(timeString);
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is visible only while the service is playing this same list. In every other case
        // the play button shows, including playback of another list.
        boolean playingPlaylist = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen. If the permission is now granted, a still-pending
        // request continues into the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneIfPermitted(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode currentRepeatMode;
        Playlist.ShuffleMode currentShuffleMode;
        String toastMessage;
        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so super also receives them after the mode
            // is stored. The repeat entries count as handled only when a playlist exists.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text, unless that is empty or
                // no_track, with the uri of a remote item appended. Without a current service
                // track it comes from the playlist's current item. An empty result falls back to
                // listening_to with the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildListeningText(currentItem);
                }

                if (shareText.length() == 0) {
                    String showName = AppInfo.getAppName(this, this.accentColor);
                    shareText = this.getString(R.string.listening_to, showName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = null;
                this.setPlaylistMode(currentShuffleMode, toastMessage);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = null;
                this.setPlaylistMode(currentShuffleMode, toastMessage);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = null;
                    this.setRepeatMode(currentRepeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = null;
                    this.setRepeatMode(currentRepeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = null;
                    this.setRepeatMode(currentRepeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                // Play hands the whole list to the service and starts the playlist's current
                // index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewID == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewID == R.id.prev) {
                // Previous and next go through the service while it plays this list. Otherwise
                // only the local playlist index moves and the rows are redrawn, and nothing starts
                // playing.
                if (this.isPlayingPlaylist()) {
                    Intent rewindIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(rewindIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent ffIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(ffIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                String repeatMessage;
                String shuffleMessage;
                if (viewID == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or null repeat
                    // mode counts as OFF.
                    shuffleMode = this.getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMessage = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, shuffleMessage);
                    } else {
                        shuffleMessage = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleMessage);
                    }
                } else if (viewID == R.id.indicator_repeat) {
                    repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMessage = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                            break;
                        case ONE_TRACK:
                            repeatMessage = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                            break;
                        case ALL_TRACKS:
                            repeatMessage = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a manager-built list, an EXPANDED status triggers a fresh expand and a
        // SAVED status a reload with a one-day maximum age. Other statuses leave the list as it
        // is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expiration = 86400000L;
                this.loadPlaylist(expiration);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog's content, the current scroll offset read from the view, the
        // pending fetch, the last failed stream, the spinner and refresh flags, and the title
        // text. onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        // Binds with the START action only when no bind is active or pending. It then registers
        // the service, ringtone and playlist receivers, each once, and refreshes the controls from
        // whatever the service already reports.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver,
                        filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the list only when it came from the manager and the manager is not already saving
        // or expanding.
        if (this.playlistExpandable && !Radio103791_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A binding, or one requested but not yet connected, is undone. Both flags are reset so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Removing the poller from the time view stops the once-a-second updates while the screen
        // is hidden. titleView and seekBar are nulled so the next use looks them up again.
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    private void applyToolbarTheme(int themeID) {
        // With -1 the text colour comes from the toolbar theme when that attribute resolves, and
        // otherwise colorOverride keeps its previous value. The tint colour is derived from the
        // same theme. colorOverride is then applied as the colour filter of play, pause and stop
        // and as the colour of the title and time text.
        if (themeID == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeID = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.colorOverride = themeID;
            }
        } else {
            this.colorOverride = themeID;
        }

        this.tintColor = this.colorOverride;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId), this.colorOverride);
        }

        ImageView buttonView = (ImageView) this.findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.colorOverride, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.colorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView mainTextView = (TextView) this.findViewById(R.id.track_title);
        if (mainTextView != null) {
            mainTextView.setTextColor(this.colorOverride);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.colorOverride);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.colorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        // The task and pending item are cleared immediately. The dialog work is posted to handler,
        // so it runs on the handler's thread.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio103791.this.removeDialog(3);
                    String shoutcast;
                    // Only a non-null stats object that is not the very instance
                    // StreamStats.empty() returns counts as stats. Then a non-empty song title
                    // goes under the item title after two line breaks, and the stats text lists
                    // online or offline status (status != 0 means online), current and unique
                    // listeners, peak, maximum and bitrate.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            Radio103791.this.trackInfoTitle = audioItem.title + newLine + newLine + stats.getSongTitle();
                        } else {
                            Radio103791.this.trackInfoTitle = audioItem.title;
                        }

                        int resID = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = Radio103791.this.getString(resID) + newLine
                                + Radio103791.this.getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + newLine
                                + Radio103791.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
                                + Radio103791.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
                                + Radio103791.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Radio103791.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    Radio103791.this.trackInfoShoutcast = shoutcast;
                    // Streams have no tag data, so artist, album and year are cleared to hide
                    // those sections.
                    Radio103791.this.trackInfoArtist = "";
                    Radio103791.this.trackInfoAlbum = "";
                    Radio103791.this.trackInfoYear = "";
                    Radio103791.this.trackInfoDescription = audioItem.description;
                    Radio103791.this.trackInfoScrollY = 0;
                    Radio103791.this.showingTrackInfo = true;
                    Radio103791.this.showDialog(2);
                    Radio103791.this.hasDifferentHtml(audioItem.uri);
                }
            });
        }

    }
}

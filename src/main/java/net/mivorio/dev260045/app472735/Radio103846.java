/*
 * Shows a radio playlist as a list with play, pause and stop controls, drives playback through a
 * bound AudioService, and keeps the screen in step with that service through local broadcasts. The
 * Playlist object is the shared state. It comes from resources, or from
 * Radio103846_PlaylistManager, which loads, expands and saves it in a service and reports back
 * through PlaylistManagerReceiver. It is handed to the audio service whenever a track is played.
 * onStart binds the service and registers the receivers, and onStop undoes both, so broadcasts are
 * only handled between those two callbacks. The long-press menu sets a row as ringtone,
 * notification or alarm sound once permissions are granted, shares it, or opens a track-info
 * dialog whose lookup runs in a background task started when its progress dialog is prepared.
 */
package net.mivorio.dev260045.app472735;

import android.Manifest;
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
 * Acts as its own click, row-click and row-context-menu listener; refreshAdapter passes this same
 * instance to PlaylistAdapter for each of those roles.
 */
public class Radio103846 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Ids for the managed showDialog dialogs: DIALOG_GETTING_TRACK_INFO shows a spinner whose
     * preparation starts the lookup, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO          = 2;
    private static final int DIALOG_GETTING_TRACK_INFO  = 3;

    /**
     * -1 means not yet chosen; onCreate fills it from the app accent color, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;

    private int toolbarColor;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * request was made for, so the result callbacks can finish the job; -1 in either means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences; every player type this class sends to the
     * service is 3, whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private SeekBar seekBar;

    /**
     * Colors for the control icons and texts; applyColors overwrites both from the toolbar theme
     * or the toolbar accent.
     */
    private int controlColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Last text passed to setTrackTitle, kept so the title survives recreation and can be compared
     * with the no_track message.
     */
    private String statusText;
    /**
     * Cached view lookups; they can be null before the first lookup or after onStop clears them,
     * and the setters look them up again when null.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBinding marks a bindService
     * call not yet undone, so onStart does not bind twice and onStop still unbinds before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate and used afterward without null checks: playTrack and the receivers call
     * getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Every receiver in this class is registered with this manager, so only broadcasts sent
     * through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Playlist playlist;

    /**
     * Gates for the long-press menu entries and their handlers; in this class the three sound
     * flags are only assigned here, so with these values the sound entries are not added while
     * share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * track-info results are shown through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track-info dialog state; all of it is written to the saved-instance bundle in
     * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Row whose info is being looked up; onCreate counts a restored value as an active dialog when
     * it chooses the playlist load age.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml returns false for this URI, so a live stream with it gets empty stats instead of a
     * lookup.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private int lastRotation = -1;
    private boolean playlistExpandable;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * playFirstPending asks the connection or refreshAdapter to start row 0 once both list and
     * service exist; each consumer clears it after acting.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Refresh action; null until the options menu is built or when the menu has no refresh entry.
     * startProgressWhenReady remembers a spinner request made while it was null.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private AudioCacheController cacheController;

    /**
     * Row to play as soon as service and playlist both exist; -1 means none. Read from the
     * AutoPlayTrack launch extra only on a fresh start.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the AudioService binding made in onStart and again in playTrack when no
     * binding exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder; the steps below still check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried, and restarts
            // the pause blink when our list is paused.
            updatePlaybackUi();
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                pauseBlink();
            }
            // Reconciles the two lists: a different, non-empty service list is left alone by
            // binding itself, and only a pending auto-play below replaces it, through playTrack.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty service playlist: send over the current one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Playing our playlist: use the service playlist.
                    playlist = servicePlaylist;
                    // From here on the activity, the adapter and the service share one Playlist
                    // object.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play is consumed here even when playTrack finds no item at that
                // row, so it runs at most once.
                if (autoPlayTrack >= 0) {
                    // We were auto-invoked, so auto-play the selected track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }

    };

    /**
     * Connection for the audio cache service; on connect it selects the cache data file and asks
     * the service to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio103846_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }

    };

    /**
     * Drives the paused-state blink: each run shows or hides the elapsed time according to
     * titleBlinkOn and then flips it. pauseBlink starts the controller and resetBlink stops it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Skips the toggle until the time view has been looked up, so titleBlinkOn keeps its
            // value.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and the elapsed time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing is posted while the service reference is null, which ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none; the bar is then given -1 and the time shows
                    // 0:00.
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setTimeText(TimeFormat.format(secs));
                    } else {
                        seekBar.setProgress(secs);
                        setTimeText("0:00");
                    }
                    // Re-posting only while playing ends the loop on pause or stop;
                    // updatePlaybackUi restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio103846.this.progressRunnable, 1000L);
                    }
                    // Returns so the branch below, used only when there is no seek bar, does not
                    // post a second callback.
                    return;
                }
                int secs = audioService.getPosition();
                if (secs != -1) {
                    setTimeText(TimeFormat.format(secs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Without a seek bar the time view hosts the delayed callback; onStop removes
                    // callbacks from this view.
                    timeCurrentView.postDelayed(Radio103846.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into updates of the title, elapsed time, seek
     * bar, play and pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another list, so the controls
            // keep describing this screen's playlist.
            if (!isPlayingOurPlaylist())
                return;

            if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing extra or a name that is not a PlayerState, so
                // the service must send one of those names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Shows the new track's title, the pause button and a zeroed position before
                    // any time arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // updatePlaybackUi also restarts the once-a-second progress loop.
                    case Playing: {
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        resetBlink();
                        break;
                    }
                    // A pause shows the play button and makes the elapsed time blink.
                    case Paused: {
                        setPlayButtonsVisible(false);
                        pauseBlink();
                        break;
                    }
                    // On stop the position returns to 0:00 and the title is cleared, except that a
                    // no_track message is kept.
                    case Stopped: {
                        resetProgress();
                        setPlayButtonsVisible(false);
                        resetBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Do nothing.
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar and the time text are set from
                // the same value.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int secs = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(secs));
                }
            }
            else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track message.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Do not show the title if playback is stopped (unless stopped showing the
                    // 'No track playing' message).
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Do nothing.
                    } else {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String message = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies; each reply's list is read from
     * Radio103846_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service has no list
                // or still holds this screen's previous one; only in that case is the new list
                // installed below.
                boolean setNewPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists always start with repeat off and the current shuffle mode, which
                // getShuffleMode reads from the old list before it is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio103846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service; the
                    // setNewPlaylist step below repeats that only in the case computed above.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        pauseBlink();
                    }
                }
            } else if ("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list: it is built from resources through the manager's EXPAND action,
                // which answers with PLAYLIST_EXPANDED or an ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save here, because expandPlaylist already
                // asked the service to save after expanding.
                boolean setNewPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio103846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only an
                    // expansion error changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Checks the cache state of every playlist item against the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be assigned before execute: doInBackground dereferences it without a check and
         * reads the activity's playlist and services from the worker thread.
         */
        Radio103846 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true when any cache entry's flag or state changed, which makes onPostExecute
            // redraw the list.
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both are read once per run. A false downloadAllowed makes every fileExists check
                // below false; a false cacheAllowed keeps queued items from starting a download.
                boolean downloadAllowed = NetworkState.isAvailable();
                boolean cacheAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Is our playlist in the service?
                    boolean isPlayingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    if (isPlayingOurPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    for (int i=0; i<numItems; i++) {

                        // Cancellation is checked once per row, so cancel(true) from onStop stops
                        // the scan between rows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file cannot be confirmed loses its cached
                                // flag.
                                if (cacheItem.cached) {
                                    // Verify that it is still present.
                                    boolean fileExists = (downloadAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets the flag back when
                                    // the file exists and drops to NONE otherwise; either way the
                                    // list must be redrawn.
                                    boolean fileExists = (downloadAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    // If file exists, reset the flag.  Otherwise, mark as not cached.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when caching is allowed and the item
                                // is a downloadable, non-live file.
                                if (cacheAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (!item.isDownloadable() || item.type.isLive()) {
                                        // no-op: not a cacheable remote file
                                    } else {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // If we are not playing our playlist or not at the current item...
                                    if (!isPlayingOurPlaylist || !matchesCurrentItem) {
                                        // A row still marked PLAYING or STREAMING while the
                                        // service plays another row or list is reset to STOPPED.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as is.
                            if (isPlayingOurPlaylist && matchesCurrentItem) {
                                // If we are playing our playlist, set the state of the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the service only file presence is checked; queued and playing states
                    // are left untouched.
                    int numItems = activity.playlist.size();
                    for (int i=0; i<numItems; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                // Verify that the file is still present.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = (downloadAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (downloadAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    // If file exists, reset the flag.  Otherwise, mark as not cached.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }

            }

            // Boxed because this AsyncTask works with Object results; onPostExecute casts it back.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // onPostExecute runs on the main thread, so the adapter can be notified here.
            Boolean cachedStatusChanged = (Boolean) result;

            if (isCancelled()) {
                // Nothing to do.
            } else if (cachedStatusChanged) {
                // A cached status has changed.  Update the view.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do.
        }
    }

    /**
     * Builds the long-press menu for one row: the group id selects the action and the item id
     * carries the row index, which onContextItemSelected reads back. Menu.FIRST is 1, so the
     * groups are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. Nothing is added
     * for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as hasTelephony reports it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row is played as a manual choice.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control-bar buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands our list to the service and starts it at the list's current index, or 0
            // when there is no list; nothing happens until a service reference exists.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays our list; otherwise they
            // just move the list's own current index and redraw, without starting playback.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes
            // to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a long-press action: the group id picks it and the item id is the row index. Groups 1
     * to 4 and 6 match onCreateItemContextMenu; groups 11 to 19 play, download, cancel, pause,
     * stop, reset or delete a row. Each handled group returns true even when its checks fail, so
     * those events do not reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row, so it is left to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneAllowed) {
                    // From API 23 writing system settings needs the user's grant; without it the
                    // type and row are parked and the settings screen is offered first.
                    if (canWriteSettings())
                        applySound(1, index);
                    else
                        showWriteSettingsDialog(1, index);
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        applySound(2, index);
                    else
                        showWriteSettingsDialog(2, index);
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        applySound(3, index);
                    else
                        showWriteSettingsDialog(3, index);
                }
                return true;
            case 4: {
                Intent intent = null;
                // Share needs shareAllowed and a list; the text is sent as plain text with
                // ACTION_SEND.
                if (shareAllowed) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            // buildListeningText returns exactly this template with empty text
                            // when the item has neither title nor URI; the app name is used
                            // instead in that case.
                            if (shareText.equals(getString(R.string.listening_to, ""))) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Stores the row and shows the progress dialog; onPrepareDialog starts the lookup from
            // trackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLive();
                        trackInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Downloads a remote, non-live file and then plays it: a PendingIntent for the
            // service's PLAY action is handed to the bound cache service, or to the cache
            // service's DOWNLOAD action when none is bound.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart;
                        // Android matches PendingIntents by request code and intent, so a repeated
                        // code with an equal intent would reuse an older one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio103846_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
                        }
                        // The play intent also carries a pending LOAD intent for the saved
                        // playlist file.
                        Intent loadIntent = Radio103846_PlaylistManager.createLoadIntent(this, "Radio103846_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Downloads without auto-play, either through the bound cache service or by starting
            // its DOWNLOAD action.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                            intent1.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing is done.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups play the row the same way a tap does.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the service's current row of our list;
            // autoplay is switched off before the action is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentlyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);  // Do not autoplay.
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentlyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);  // Do not autoplay.
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                return true;
            }
            // Resets the row's saved progress to 0: for the playing row playback is reset too,
            // otherwise only the cache entry changes, and the list is redrawn only when something
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean modifiedAdapter = false;
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentlyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);  // Do not autoplay.
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        modifiedAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        modifiedAdapter = true;
                    }
                    if (modifiedAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the row's cached file through the bound cache service, or through its DELETE
            // action when none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                            startService(intent1);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True only when a service reference exists and its list isSameAs ours; most UI updates and
     * all service broadcasts are gated on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings title, time, progress loop and buttons in line with the service, but only while it
     * plays our list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when the view reference was cleared, as playTrack
                // and onStop do, so a title set by a broadcast is not overwritten on every call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int secs = audioService.getPosition();
                if (secs != -1) {
                    setTimeText(TimeFormat.format(secs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps a single pending progress callback when this runs
                        // repeatedly.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // isPlaying true shows pause, false shows play.
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Builds the share sentence for a row: the title, then artist, album and year in brackets when
     * present, then the URI for remote items. For title Song, artist Ann, no album, year 1999 and
     * a remote URI u, the text is Song (Ann, 1999) u. Without a title only the URI is used, and
     * with neither the template gets empty text.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get the album, artist, and year and add if present.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    // Append the URL of the shareable track.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to string, so the result is never the bare text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to build the list from the resource arrays and save it
     * afterward, and shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        // The playlist could not be loaded.  Expand it.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio103846_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103846/radio_playlist_472735_260045_103846";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // A list built from the expander settings is installed as the manager's current playlist
        // before the EXPAND intent is sent.
        Radio103846_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103846_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103846_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103846_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103846_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103846_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Publishes playlist as the manager's current playlist, then starts its SAVE action for the
     * json file, so the list is in place before the service is asked to save.
     */
    private void savePlaylist()
    {
        // Save the playlist.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.SAVE", null, this, Radio103846_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103846_playlist.json");
        Radio103846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's private preferences,
     * plus the player state name and current index when there is a list. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void savePosition()
    {
        // Save the position.
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;
            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, currentPosition);
                    if (playlist != null) {
                        key = "playerState";
                        editor.putString(key, playlist.playerState.name());
                        key = "currentTrack";
                        editor.putInt(key, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call or swaps in the current list, scrolls to the row saved
     * by savePosition, then plays a pending auto-play row or the first row when the service is
     * available.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The activity is passed as context and as both listeners the adapter takes.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103846));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int currentPosition = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // We were auto-invoked, so auto-play the selected track.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only when the service reports it is stopped, or when it is
                // paused on a different list. In every other state the request is dropped, but
                // autoPlayTrack is still cleared below, so the request is never retried later.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending, nothing else happens and playFirstPending stays
                // false.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Any pending request is cleared here, whether or not it played.
            playFirstPending = false;
        }
    }

    /**
     * Makes index the list's current row and, when the adapter has an item there and a service
     * reference exists, sends the list and a PLAY action for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // When the adapter returns no item for the index nothing is sent to the service, though
        // the list's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);  // Do not autoplay.  This is manual.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi rewrite the title from the service.
            trackTitleView = null;
            // Without a binding, the same PLAY intent is reused to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Puts a progress view in the refresh action; before the menu exists the request is remembered
     * and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Takes the mode from our list first, then from the service, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writing system settings needs a runtime grant only from API 23; older versions always return
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts the device as having telephony unless its phone type is NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Parks the sound type and row, then offers the system write-settings screen for this package;
     * the result returns to onActivityResult with request code 50, and declining or cancelling
     * clears the parked values.
     */
    private void showWriteSettingsDialog(int type, int index)
    {
        pendingPermissionType = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request 50 is the write-settings screen. The grant is re-read with canWriteSettings instead
     * of trusting resultCode, and the parked sound is applied only when both parked values are
     * set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    // applySound may ask for storage permission next, so the parked values stay
                    // until it or the permission result clears them.
                    applySound(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types applySound passes, mapped to ringtone,
     * notification and alarm. An empty result array means the request was cancelled, so nothing is
     * set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including unknown codes handed to the base class.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets a row as ringtone (1), notification (2) or alarm (3) sound once storage write
     * permission is granted. When it is missing the system request is made, after a rationale
     * dialog if Android asks for one, with the type as request code; onRequestPermissionsResult
     * then finishes the job.
     */
    private void applySound(int type, int index) {
        // If permission is needed, ask for it.
        pendingPermissionType = type;
        // Parked first so the dialog callbacks and the permission result know the type and row.
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted.  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked type is the request code, matching the type
                                        // passed in.
                                        ActivityCompat.requestPermissions(Radio103846.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation required.
                ActivityCompat.requestPermissions(Radio103846.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Permission has already been granted.
            switch (type) {
                // Any other type does nothing; in every case the parked values are cleared
                // afterward.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved json list; it answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. The callers here pass 0 or 86,400,000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.action.LOAD", null, this, Radio103846_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103846_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /*
     * Code for supporting shuffle and repeat indicators.
     */

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and to our list, stores its name under REPEAT_MODE in
        // the shared preferences file, and shows the message when it is non-empty; menu choices
        // pass null, so they show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike repeat, shuffle is written directly onto the service's current list object, whichever
     * list that is, rather than through a service setter.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the same preferences file as the repeat mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service has no list, the new one is simply installed. Otherwise
        // Playlist.prepare runs; if the service list is not isEqualTo our playlist field (callers
        // have already set it to newPlaylist) but isSameAs newPlaylist, the current row is carried
        // over, and a service list that is neither leaves everything as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while the item there is still the
                    // service's current item. Otherwise that item is searched in the new list,
                    // first as an item and then by URI; an item at row 3 of the old list found at
                    // row 5 of the new one makes 5 the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, from a missing or unfound item, is not valid, so the new list then keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's player state, which savePosition later stores
                // by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means no accent yet: the color then comes from the toolbar theme's text color, and when
     * that theme is missing controlColor keeps its previous value. The play, pause and stop icons
     * are tinted and the title and time texts colored with controlColor.
     */
    private void applyColors(int primaryColor)
    {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                controlColor = primaryColor;
            }
        } else {
            controlColor = primaryColor;
        }

        // tintColor starts as controlColor and is derived through the toolbar theme when there is
        // one.
        tintColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a non-live item at the row, and, for a ringtone, a device
     * with telephony; then starts SetRingtoneService with the item, the list's folder and the
     * RingtoneManager type. Each refusal shows a toast that names the sound.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media.
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundName(int type)
    {
        int soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundType);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use, since this can run before any lookup has happened.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Zeros the seek bar and the time; the bar is looked up again because onStop clears it.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stops the blink controller and shows the elapsed time. Does nothing until the time view has
     * been looked up.
     */
    private void resetBlink()
    {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the paused-state blink of the elapsed time.
     */
    private void pauseBlink()
    {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // Shows the pause button while our playlist is playing, the play button otherwise.
    private void setPlayButtonsVisible(boolean visible) {
        // Forced false unless the service plays our list, so the play button shows whenever
        // another list is playing.
        visible = (visible && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so repeated mode changes update it instead of creating several.
     */
    private void showToast(String message)
    {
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

    // Code for showing track info dialog.

    void showTrackInfo(final AudioItem item, final StreamStats streamStats)
    {
        // Clears the lookup state first, then defers the dialog switch to the main-thread handler:
        // the progress dialog is removed, the fields filled, the scroll reset to the top and the
        // info dialog shown.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, streamStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, as showTrackInfo does, before a track-info helper fills the
     * dialog.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * With streamStats that is non-null and not the very object StreamStats.empty() returns
     * (compared by reference), the title becomes the item title, a blank line and the song title,
     * so Station and Tune give Station, newline, newline, Tune; the stats text lists status (any
     * non-zero status is online), listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStats streamStats)
    {
        String shoutcast;
        if (streamStats != null && streamStats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (streamStats.getSongTitle().length() > 0) ? item.title + newline + newline + streamStats.getSongTitle() : item.title;
            shoutcast = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners)) + newline +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStats.peakListeners)) + newline +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(streamStats.maxListeners)) + newline +
                        getString(R.string.metadata_bitrate, Integer.valueOf(streamStats.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null or that exact URL gives false.
     */
    private boolean isNewHtml(String metadataUrl) {
        boolean result = false;
        if (metadataUrl != null) {
            if (!metadataUrl.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /*
     * Code for handling activity life cycle.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and menu state, then obtains a playlist:
        // it waits while the manager is busy, loads the saved list when the resource list is
        // expandable, and otherwise builds it at once from resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio103846_activity_title);

        // The control bar is inflated from radio_controls into the music_controls stub;
        // setInflatedId(NO_ID) keeps the inflated layout's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Restore saved state
        boolean showedInfo = false;
        // Restores what onSaveInstanceState wrote; showedInfo becomes true when the info dialog or
        // its lookup was active.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showedInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showedInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so the auto-play is not repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading or expanding, no new request is made; its reply
        // arrives later through PlaylistManagerReceiver, and the spinner shows during an
        // expansion.
        if (Radio103846_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio103846_track_types, R.array.Radio103846_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio103846_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio103846_track_types, R.array.Radio103846_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMillis = 0;
                // Maximum age 0 is sent when the info dialog was active, otherwise one day
                // (86,400,000 ms).
                if (!(showingTrackInfo || showedInfo)) {
                    maxAgeInMillis = 86400000L;
                }
                loadPlaylist(maxAgeInMillis);
            } else {
                // Expand the playlist locally from Resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Not expandable: the list is built synchronously from the four resource arrays
                // and shown at once.
                expander.path = "Radio103846/radio_playlist_472735_260045_103846";
                expander = expander.fromResources(this,
                        R.array.Radio103846_track_files, R.array.Radio103846_track_titles,
                        R.array.Radio103846_track_descriptions, R.array.Radio103846_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad area; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Track the rotation of the device.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme's colors until the toolbar swatch is ready.
        applyColors(-1);
    }

    /**
     * Each managed dialog is created once until removeDialog drops it; onPrepareDialog fills or
     * starts it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running lookup and removes the dialog, so the
                // next request creates and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Showing the progress dialog is what starts the lookup. A live stream queries stream stats,
     * unless its URL failed last time. An asset is read through an asset descriptor; anything else
     * goes through StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to track_has_no_title; every other section shows only when its
            // text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll restore is posted so it runs after layout, and only when the
                // description section is shown.
                if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Set by the context menu or restored in onCreate.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // trackInfoTask keeps the running task so the spinner's cancel and onDestroy
                    // can stop it.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.Callback streamListener = new Radio103846StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL equal to lastBadHtml opens the dialog with empty stats.
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new Radio103846TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths get the playlist folder as prefix when it is non-empty:
                        // folder music and URI a.mp3 give music/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio103846ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask fileTask = new StreamMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up, so Radio103846ErrorRunnable is posted.
            if (handler != null) {
                handler.post(new Radio103846ErrorRunnable(this));
            }
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog; returns whether its text was shown.
    private boolean showInfoSection(int headingId, int lineId, int textId, String text) {
        // Relies on trackInfoView, which onPrepareDialog checks before calling. Returns true only
        // when the text is non-empty and the text view exists; missing heading or line views are
        // skipped.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt a running lookup; the service reference is then dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START action unless a binding exists or is under way,
        // registers the three local receivers, and refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so a start after a stop registers it again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103846.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service state may have changed while the screen was stopped.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable lists: after an EXPANDED status the expansion is redone, after SAVED the
     * saved list is loaded with a one-day age; any other status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103846_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillis = 86400000L;
                loadPlaylist(maxAgeInMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position on every pause, so refreshAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * The keys must match the ones onCreate reads, including LastBad7Html. The dialog scroll
     * position is read from the live view and written only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, then cancels the
     * cache scan, unbinds, unregisters every receiver, stops the progress loop and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Radio103846_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is included because a bindService call must be undone even when
        // onServiceConnected has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Views cleared here are looked up again by the setters; a null trackTitleView also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Shows share as an action when shareInMenu is set, keeps the refresh item only when a refresh
     * is possible, and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so after the mode changes the base class is also asked to
     * handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices need a list; without one they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, then re-expands the list from resources.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text plus the URI of a remote current item;
            // without a current track it uses our list's current row, and the app name is the last
            // fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Colors the control bar with the toolbar color when one is given (-1 means none), then
     * retints the controls with the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    /*
     * Code for supporting a toolbar and a Navigation Drawer.
     */

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the shared helper whether a parent screen is reachable under the material key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * audio_main must contain the music_controls stub, the recycler and the ad area that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio103846_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position; repeat and shuffle modes are stored here.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }
}

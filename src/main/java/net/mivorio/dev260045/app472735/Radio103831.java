/*
 * Runs a radio screen that lists tracks in a RecyclerView and plays them through a bound
 * AudioService, keeping the title, elapsed time, seek bar and play/pause buttons in step with it.
 * The playlist is either built at once from resource arrays in onCreate or requested from the
 * playlist manager service, whose local broadcasts arrive in PlaylistManagerReceiver and install
 * the result. onStart binds the audio service and registers three receivers, and onStop saves,
 * unbinds and unregisters them. The playlist and audioService fields are shared state: whether
 * their playlists match by isSameAs decides if service broadcasts are applied here. The connection
 * callback hands the playlist to the service and then plays any track the launching intent asked
 * for. Row context menus set a track as ringtone, notification or alarm sound after a
 * write-settings and storage permission sequence, share a description, open the track-info dialogs
 * 3 then 2, and drive downloads in the cache service.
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

public class Radio103831 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Configuration

    private static boolean          initialised = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent is reachable under the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means no theme has been chosen yet; onCreate then takes the accent colour index from
     * AppInfo, and the share actions pass it to AppInfo.getAppName for the fallback text.
     */
    int                             themeIndex = -1;
    /**
     * Set by onToolbarSwatchReady only when it receives a colour other than -1, and then painted
     * as the background of the music controls layout.
     */
    private int                     toolbarColor;
    /**
     * -1 means nothing is pending. The same value is passed as the storage permission request code
     * in setAsSound, which is how onRequestPermissionsResult knows which sound type to set once
     * the grant arrives.
     */
    private int                     pendingRingtoneType = -1;   // Request code: 1 ringtone, 2 notification, 3 alarm
    /**
     * Playlist index waiting on a permission answer; it is cleared to -1 together with
     * pendingRingtoneType on every outcome of the permission and settings flows.
     */
    private int                     pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType              playerType = PlayerType.STREAM;
    /**
     * Mirror of the last text given to setTrackTitle. It survives recreation through the
     * "StatusText" bundle key and is compared with the no_track string to decide whether a stopped
     * player clears the title.
     */
    private String                  statusText;

    // State
    private boolean                 retaining;
    /**
     * One reusable instance, created lazily by showToast.
     */
    private Toast                   toast = null;
    /**
     * Tint applied to the control icons and texts by applyToolbarColors; it keeps this starting
     * value when the toolbar theme attribute cannot be resolved.
     */
    private int                     currentColor = 0xDFFFFFFF;
    /**
     * Derived from currentColor in applyToolbarColors through the theme's tint colour.
     */
    private int                     toolbarTextColor = 0xDFFFFFFF;
    /**
     * Set when the connection callback runs and cleared on disconnect or in onStop.
     */
    private boolean                 serviceBound = false;
    /**
     * Set as soon as bindService is requested, before the connection exists. Together with
     * serviceBound it stops onStart from binding twice, and it tells onStop to unbind even when
     * the callback has not run yet.
     */
    private boolean                 serviceStarted = false;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, which lets those methods register and unregister each receiver exactly once.
     */
    private AudioServiceReceiver    audioReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager keeps these broadcasts inside the app process.
     */
    private LocalBroadcastManager   broadcastManager;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null, because clicks and broadcasts can arrive before the connection
     * exists.
     */
    private AudioService            audioService;
    /**
     * Set from the cache service binder; when it is null, the context menu actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService       audioCacheService;
    private boolean                 cacheBound;
    private boolean                 ringtoneAllowed = false;
    private boolean                 notificationSoundAllowed = false;
    private boolean                 alarmSoundAllowed = false;
    private boolean                 shareAllowed = true;
    private boolean                 shareMenuVisible = true;

    /**
     * Looked up in onCreate. Several methods cast its adapter to PlaylistAdapter, so only that
     * adapter type may be installed.
     */
    protected RecyclerView          recyclerView;
    protected LinearLayoutManager   layoutManager;
    /**
     * Non-null only while the options menu contains the refresh action; updateRefreshItem and
     * hideRefreshItem swap its action view.
     */
    private MenuItem                refreshMenuItem;
    private boolean                 progressWhenReady;  // Start the progress widget when the menu is ready
    /**
     * Keeps the refresh action in the menu; set in onCreate when the playlist is expandable and
     * carried across recreation in the bundle.
     */
    private boolean                 needRefreshAction;
    private boolean                 playlistExpandable; // If true, reload or re-expand the playlist in onRestart
    /**
     * Flipped on every blink tick to alternate the time label's visibility.
     */
    private boolean                 indicatorVisible = false;
    /**
     * True while the track info dialog (id 2) is showing. Its OK and cancel handlers clear it, and
     * onCreate forces a zero age limit on the playlist load when it was saved as true.
     */
    boolean                         showingTrackInfo;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted to it run on the UI thread.
     */
    private final Handler           handler = new Handler();
    /**
     * The list shown in the recycler view; after the service connects it may be the same object as
     * the service's playlist.
     */
    private Playlist                playlist;
    private AudioCacheController    cacheStatus;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask           cacheTask;
    /**
     * The trackInfo fields hold the contents of dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView, read in onSaveInstanceState and restored in
     * onPrepareDialog.
     */
    int                             trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is saved as a parcelable so that a fetch interrupted
     * by rotation can be restarted, and it is cleared when the result or an error is handled.
     */
    AudioItem                       gettingTrackItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask                   trackInfoTask;
    /**
     * Declared volatile so a value written on another thread is visible here. hasNewHtml treats a
     * URL equal to it as one whose stream info should not be fetched again.
     */
    volatile String                 lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View                    trackInfoView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once the service and the playlist are both ready.
     */
    private int                     autoPlayTrack = -1;
    /**
     * Requests playback of track 0 when no specific track was asked for; onCreate resets it to
     * false.
     */
    private boolean                 pendingAutoPlay;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int                     rotation = -1;

    // Views

    private TextView                trackTitleView;
    /**
     * Looked up lazily by setTimeText, setTrackTitle and updatePlayPauseButtons. trackTitleView
     * and seekBar are cleared in onStop, so they are searched for again afterwards.
     */
    private TextView                timeCurrentView;
    private SeekBar                 seekBar;
    private ImageButton             playButton;
    private ImageButton             pauseButton;
    private ImageButton             stopButton;

    // Blinks the playback time while paused
    private BlinkController         blinkTimer = new BlinkController(new Runnable() {
        // When indicatorVisible is false the tick hides the time label, when true it shows it, and
        // the flag is then inverted, so a paused time alternates on each tick of the controller.
        @Override
        public final void run()
        {
            if(timeCurrentView != null) {
                if(indicatorVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    // Service connections

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread once the bind completes, so the fields it sets are read by the
        // UI code without locking.
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; its serviceRef may yield null, which
            // is why every later use checks audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so an already playing or paused service is shown
            // before the playlists are reconciled.
            updatePlaybackViews();
            // A service already paused on this playlist restarts the blinking time display, which
            // a fresh activity would otherwise not show.
            if((audioService != null) && (isServicePlaylist())) {
                if((audioService.getState() == AudioService.PlayerState.Paused) &&
                                (blinkTimer != null))
                {
                    blinkTimer.start();
                }
            }
            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. A service with no tracks receives this playlist. A service holding
                // a playlist with the same id is adopted, so both sides share one object with its
                // current index. A service playing a different playlist is left alone.
                if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Give the playlist to our new service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if(playlist.isSameAs(servicePlaylist)) {
                    // Use the service's playlist if they have the same id
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A specific track from the intent wins over pendingAutoPlay. Both are cleared
                // afterwards, so the request plays once even if the service reconnects.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName arg0, IBinder binder)
        {
            // The file must be selected before requestLoad asks the service to read the cache
            // state for this screen.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio103831_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheStatus depends on the bound service, so it is dropped with it.
            cacheStatus = null;
        }
    };


    // Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver {


        /**
         * Local broadcasts from the audio service about state, position, now-playing text and
         * errors arrive here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts describe whatever the shared service is playing, so they are ignored
            // unless it is playing this activity's playlist.
            if(isServicePlaylist() == false) {
                return;
            }

            if("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs an exact constant name and throws on an unknown or null
                // string, so the service must send the PlayerState name unchanged.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch(state) {
                    // Preparing shows the pause button, stops any pause blinking, forces the time
                    // visible in case a tick left it hidden, and resets the time and seek bar to
                    // zero.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(timeCurrentView != null) {
                            if(blinkTimer != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // The seek bar field is null after onStop, so Stopped looks it up again before
                    // zeroing it.
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(timeCurrentView != null) {
                            if(blinkTimer != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the old song title is blanked, but the "no track" message
                        // is kept so the user still sees it.
                        if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the once-a-second position updater through
                        // updatePlaybackViews.
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        if(timeCurrentView != null) {
                            if(blinkTimer != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the frozen time label until another state stops the timer.
                        if(blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Rows are rebound on every state change so the adapter can redraw them for the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();

            } else if("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when it is missing; the text is rendered with TimeFormat
                // whether or not the seek bar is present.
                if(seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string.
                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Ignore text changes if the player is stopped (the status messages are sent out after stop).
                    if(audioService != null) {
                        // Example: after a stop the title shows "" and a late status text arrives;
                        // statusText is not no_track, so the title stays blank. If the title
                        // already read no_track, the new text is shown.
                        AudioService.PlayerState state = audioService.getState();
                        if(state == AudioService.PlayerState.Stopped) {
                            if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String text = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if(text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {


        /**
         * Handles replies from Radio103831_PlaylistManager. Loaded or expanded playlists are
         * installed and merged with the service, a failed load falls back to expansion, and errors
         * stop the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // sameAsService is computed against the old playlist before it is replaced; it is true
            // when the service has no playlist or has one with the same id.
            if("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist thePlaylist;
                boolean sameAsService = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        sameAsService = true;
                    }
                }
                // Repeat is reset to OFF while shuffle carries over from the playlist being
                // replaced, because getPlaylistMode runs before the field is reassigned.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                thePlaylist = Radio103831_PlaylistManager.getCurrentPlaylist();
                if(thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging copies the service's current track and state into the new list
                    // before the view is rebuilt and the list is saved back through the manager.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // Give the playlist to our service if it's not already playing
                    if(sameAsService) {
                        // sameAsService can only be true when audioService was non-null, so this
                        // call always has a service to go to.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Re-display the playback position
                    updatePlaybackViews();
                    // Paused on this playlist restarts the blinking time, as after a fresh
                    // connection.
                    if(audioService != null) {
                        if(isServicePlaylist()) {
                            AudioService.PlayerState state = audioService.getState();
                            if((state == AudioService.PlayerState.Paused) &&
                                    (blinkTimer != null))
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is rebuilt from resources; the expansion
                // result is handled in the PLAYLIST_EXPANDED branch below.
                expandPlaylist();
            } else if("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as PLAYLIST_LOADED, but without the save, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist thePlaylist;
                boolean sameAsService = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        sameAsService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                thePlaylist = Radio103831_PlaylistManager.getCurrentPlaylist();
                if(thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Give the playlist to our service if it's not already playing
                    if(sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, so the refresh spinner started by expandPlaylist is
                // removed.
                hideRefreshItem();
            } else if("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs the
                // spinner removed, since loading and saving do not show it.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles the cache service's entry for each track with the files on disk and with the
     * player state, on a background thread. The activity field must be set before execute, since
     * doInBackground reads the playlist and services through it. The Boolean result says whether
     * any entry changed, and onPostExecute then rebinds the rows.
     */
    final class CacheSyncTask extends AsyncTask  {

        Radio103831 activity;


        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // With no playlist or no bound cache service nothing can be checked, so the result is
            // false.
            if((playlist == null) || (cacheService == null)) {
                return new Boolean(changed);
            }

            // Without network access every cached entry loses its flag, because an entry only
            // stays valid when allowCache holds and its file exists.
            boolean allowCache = NetworkState.isAvailable();
            boolean allowPreload = NetworkState.isDownloadAllowed();
            CacheItem cacheItem;

            AudioService service = activity.audioService;
            // Without an audio service only the cached flags are reconciled; there is no current
            // item whose state could be tracked.
            if(service == null) {
                int trackCount = activity.playlist.size();
                for(int x = 0; x < trackCount; x++) {
                    // Cancellation is checked once per track, so onStop's cancel ends the loop at
                    // the next item.
                    if(this.isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(x);
                    if(item == null) continue;
                    String url = item.uri;

                    // Example: an entry flagged cached whose file was deleted is unflagged; an
                    // unflagged DOWNLOADED entry whose file exists is flagged again, and one whose
                    // file is gone drops back to NONE.
                    if(cacheService.hasEntry(url)) {
                        cacheItem = cacheService.getCacheItem(url);
                        if(cacheItem.cached) {
                            // Check if the file has been deleted or it no longer should be cached
                            boolean ok = false;
                            if(allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                ok = true;
                            }
                            if(ok == false) {
                                cacheService.setItemFlag(url, false);
                                changed = true;   // Deleted cache
                            }
                        } else {
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the file has been deleted
                                boolean ok = false;
                                if(allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    ok = true;
                                }
                                if(ok) {
                                    cacheService.setItemFlag(url, true);
                                    changed = true;
                                } else {
                                    cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else {
                // When the service plays another playlist, currentItem is the empty item, so no
                // track of this list counts as playing.
                boolean currentAssetSelected = activity.playlist.isSameAs(service.getPlaylist());
                AudioItem currentItem = (currentAssetSelected ? service.getCurrentItem() : AudioItem.empty());
                int trackCount = activity.playlist.size();
                for(int x = 0; x < trackCount; x++) {
                    if(this.isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(x);
                    if(item == null) continue;
                    String url = item.uri;
                    boolean isPlayingItem = item.isSameAs(currentItem);

                    if(cacheService.hasEntry(url)) {

                        cacheItem = cacheService.getCacheItem(url);
                        if(cacheItem.cached) {
                            // This URL is marked as cached. Check if the file has been deleted or it no longer should be cached
                            boolean ok = false;
                            if(allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                ok = true;
                            }
                            if(ok == false) {
                                cacheService.setItemFlag(url, false);
                                changed = true;   // Deleted cache
                            }
                        } else {
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the file has been deleted
                                boolean ok = false;
                                if(allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    ok = true;
                                }
                                if(ok) {
                                    cacheService.setItemFlag(url, true);
                                } else {
                                    cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream.
                        if(allowPreload && (state == CacheItem.CacheState.QUEUED)) {
                            if(item.isDownloadable() && (item.type.isLive() == false)) {
                                cacheService.downloadFile(item.uri);
                            }
                        } else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            // A PLAYING or STREAMING entry that is no longer the service's current
                            // item is marked STOPPED.
                            if((currentAssetSelected == false) || (isPlayingItem == false)) {
                                cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item's entry follows the player: STREAMING or PLAYING while it
                    // plays, PAUSED while paused. In any other state, continue skips setting
                    // changed.
                    if(currentAssetSelected && isPlayingItem) {
                        boolean isPlaying = service.isPlaying();
                        if(isPlaying) {
                            if(service.isStreaming()) {
                                cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }

                        } else {
                            boolean isPaused = service.isPaused();
                            if(isPaused) {
                                cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue; // Not playing or paused - nothing to update
                            }
                        }
                        changed = true;
                    }
                }

            }
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The task was cancelled or nothing changed, so the list is left as it is.
            if(isCancelled() || (changed == false)) return;
            if(activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Reads the service position once per second while it plays, and reschedules itself on the
     * seek bar when present, else on the time label. When playback stops it simply posts nothing
     * more; updatePlaybackViews starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from getPosition is shown as 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Private methods:


    // Share text describing a track
    private String describeitem(AudioItem item)
    {
        // Builds the share text as the title plus the available artist, album and year in
        // parentheses, then the URI for remote items, all wrapped in the listening_to string.
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; album
        // "B" alone gives "Song (B)"; no extra fields give "Song".
        String title = "";
        if(item != null) {
            String shortTitle = item.title;
            if(shortTitle != null && shortTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveDate = (date != null) && (date.length() > 0);
                if(haveArtist || haveAlbum || haveDate) {
                    title = shortTitle + " (";
                    if(haveArtist) {
                        title += artist;
                        if(haveAlbum) title += ", " + album;
                        if(haveDate) title += ", " + date;
                    } else if(haveAlbum) {
                        title += album;
                        if(haveDate) title += ", " + date;
                    } else if(haveDate) {
                        title += date;
                    }
                    title += ")";
                } else {
                    title = shortTitle;
                }
                // Remote items also append their URI, separated by one space.
                if(item.isRemote()) {
                    // Show the URL
                    if(title.length() > 0) title += " ";
                    title += item.uri;
                }

            } else {
                // Without a title the URI stands in, and a null URI becomes an empty string.
                title = item.uri;
                if((title == null) || (title.length() == 0)) title = "";
            }
        }
        // The wrapper is applied even to an empty title; callers detect that case by comparing
        // with listening_to formatted with "".
        title = getString(R.string.listening_to, title);
        return title;
    }


    /**
     * Records the pending sound request, then offers the system write-settings screen. Its result
     * returns to onActivityResult with request code 50, which repeats setAsSound once the
     * permission is held. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsThenSet(int ringtonetype, int trackIndex)
    {
        pendingRingtoneType = ringtonetype;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() { // Confirmation dialog
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this application's
                                // package.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {    // Cancel listener
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Sets the pending values, then makes sure external storage may be written before a track is
     * set. Without permission it asks directly or after a rationale dialog, using the sound type
     * 1, 2 or 3 as the request code so onRequestPermissionsResult can finish the job. With
     * permission it maps the type to the RingtoneManager constant and calls setTrackAs.
     */
    private void setAsSound(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() { // Confirmation dialog
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRingtoneType, which
                                        // was set to ringtoneType at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Radio103831.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {    // Cancel listener
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Types other than 1 to 3 set nothing but still clear the pending values.
            switch(ringtoneType) {
                case 1: setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON file under the given age limit;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.LOAD", null, this, Radio103831_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103831_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }


    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Installs the playlist in the recycler view, creating the adapter the first time with this
     * activity for its three listener and context parameters, then scrolls to the row saved by
     * savePlaybackState.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio103831));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to the saved list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Play the requested track now that our service is connected
        if((playlist != null) && (audioService != null)) {
            // Auto-play only interrupts a stopped service, or a paused one on another playlist.
            // Example: with autoPlayTrack 2 while the service plays this list, nothing starts, but
            // autoPlayTrack is still cleared, so the request is dropped.
            if(autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && (sameAsService == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(pendingAutoPlay) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && (sameAsService == false))) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }


    /**
     * Preferences file shared under the AudioActivity name; it stores the REPEAT_MODE and
     * PLAYLIST_MODE strings.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if(audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * Stores the scroll row, the player state and the current track in this activity's
     * preferences; it runs from onPause and before a refresh. The first fully visible row is -1
     * when no row fits completely, and is then stored as 0.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == -1) firstVisibleIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {

                    // Save our scroll index
                    editor.putInt("listIndex", firstVisibleIndex );

                    // Save the player state and current track
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    @Override
    public final void onItemClick(int itemId)
    {
        // Negative ids do not denote rows and are ignored.
        if(itemId < 0) return;
        playTrack(itemId);
        Radio103831.buildEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        // Each entry uses its group id as the action code and the track index as its item id;
        // onContextItemSelected switches on the group and reads the index back. With the initial
        // flag values, only track info (group 6) and share (group 4) are added.
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return; // No Playlist, or selected itemId is not a track
        }
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs a phone radio, as hasTelephony reports it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio103831_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Delegated to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used by requestWriteSettingsThenSet. If the settings permission
        // is now held, setAsSound continues with the storage check; otherwise the request is
        // dropped.
        if(requestCode == 50) {   // Returned from the write settings screen
            if(canWriteSettings()) {
                if((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handles the control buttons. Play, pause and stop send intents to the service class;
     * previous and next go through the service only when it plays this playlist, and otherwise
     * move the local cursor; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // The current playlist is handed over first so the TRACK_INDEX extra refers to
                    // it; 0 is sent when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", selectedIndex);
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Radio103831.buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                if(isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        // The local cursor moves without any playback, and the rows are rebound to
                        // show the new current track.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu; -1 marks an item not
        // tied to a row.
        int trackItemId = item.getItemId();
        if (trackItemId == -1) { // the header or not a row context menu
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1:
            // The allow flags are checked again, so a disabled action does nothing even if an item
            // of its group arrives; returning true consumes the selection.
            if (!ringtoneAllowed) {
                return true;
            }
            // The write-settings permission comes first, and setAsSound then handles the storage
            // permission.
            if (canWriteSettings()) {
                setAsSound(1, trackItemId);
            } else {
                requestWriteSettingsThenSet(1, trackItemId);
            }
            return true;

        case 2:
            if (!notificationSoundAllowed) {
                return true;
            }
            if (canWriteSettings()) {
                setAsSound(2, trackItemId);
            } else {
                requestWriteSettingsThenSet(2, trackItemId);
            }
            return true;
        case 3:
            if (!alarmSoundAllowed) {
                return true;
            }
            if (canWriteSettings()) {
                setAsSound(3, trackItemId);
            } else {
                requestWriteSettingsThenSet(3, trackItemId);
            }
            return true;
        case 4:
            if (!shareAllowed) {
                return true;
            }
            String shareText = "";
            Intent shareIntent = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem shareItem = playlist.getItem(trackItemId);
                if (shareItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    shareText = describeitem(shareItem);
                    // When describeitem found neither a title nor a URI, the app name is shared
                    // instead.
                    if (shareText.equals(getString(R.string.listening_to, ""))) {
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
            }
            return true;

        case 6: {
            if (playlist == null) return true;
            AudioItem tracktItem = playlist.getItem(trackItemId);
            if (tracktItem != null) {
                tracktItem.type.isLive();
                gettingTrackItem = tracktItem;
                // Showing dialog 3 makes onPrepareDialog start the metadata fetch for
                // gettingTrackItem.
                showDialog(3);
            }
            return true;
        }
        case 11: {
            if (playlist == null) return true;
            AudioItem tracktItem = playlist.getItem(trackItemId);
            if (tracktItem == null) return true;
            // Group 11 downloads a non-live track and plays it when done. A PendingIntent for
            // AudioService's PLAY action carries the track index, player type, playlist id,
            // manager prefix and title, plus a nested PendingIntent that reloads the playlist file
            // through the manager.
            if (tracktItem.isDownloadable() && (tracktItem.type.isLive() == false)) {
                // Each PendingIntent gets a fresh request code from IdGenerator, so the system
                // does not match it to an earlier one for another track.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String trackTitle = tracktItem.title;
                Intent playIntent =
                        new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackItemId);
                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio103831_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Radio103831_PlaylistManager
                        .createLoadIntent(this, "Radio103831_playlist.json");

                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playIntentPending =
                        PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playIntentPending != null) {
                    // A bound cache service queues the download directly; otherwise
                    // AudioCacheService is started with the DOWNLOAD action, the source URI and
                    // the autoplay intent.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(tracktItem.uri, false, true, playIntentPending);
                    } else {
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", tracktItem.uri);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT",
                                playIntentPending);
                        startService(serviceIntent);
                    }
                    Radio103831.buildEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        case 12: {
            if (playlist == null) return true;
            AudioItem tracktItem = playlist.getItem(trackItemId);
            if (tracktItem == null) return true;
            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY set to false.
            if (tracktItem.isDownloadable() && (tracktItem.type.isLive() == false)) {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(tracktItem.uri);
                } else {
                    Intent serviceIntent =
                            new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", tracktItem.uri);
                    serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
            }
            return true;
        }
        case 13: {
            // Cancelling needs the bound cache service; without it, the selection is consumed and
            // nothing happens.
            if ((playlist == null) || (audioCacheService == null)) return true;
            AudioItem cacheItem = playlist.getItem(trackItemId);
            if (cacheItem != null) {
                audioCacheService.cancelDownload(cacheItem.uri);
            }
            return true;
        }
        case 14:
        case 15:
            // Groups 14 and 15 both play the chosen row.
            playTrack(trackItemId);

            Radio103831.buildEventName();
            getActivityTitleForAnalytics();
            return true;
        // Group 16 pauses and group 17 stops, each only when the row is the current track of the
        // playlist the service is playing.
        case 16:
            // Pause if the selected track is the current track
            if ((audioService == null) || (playlist == null)) return true;
            if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(trackItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            return true;
        case 17:
            // Stop if the selected track is the current track
            if ((audioService == null) || (playlist == null)) return true;
            if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(trackItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            return true;
        // Group 18 resets playback progress. For the service's current track, playback is reset
        // and its saved cache progress zeroed; for any other track only the cache progress is
        // zeroed, which needs the bound cache service. Rows are rebound when anything was reset.
        case 18: {
            if ((audioService == null) || (playlist == null)) return true;
            boolean removed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(trackItemId), 0);
                }
                removed = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(trackItemId), 0);
                removed = true;
            }
            if (removed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            return true;
        }
        // Group 19 deletes the cached file, either directly or with the DELETE action sent to
        // AudioCacheService.
        case 19: {
            if (playlist == null) return true;
            AudioItem tracktItem = playlist.getItem(trackItemId);
            if (tracktItem == null) return true;
            if (audioCacheService != null) {
                audioCacheService.removeCachedFile(tracktItem.uri);
            } else {
                Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", tracktItem.uri);
                startService(serviceIntent);
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
    }


    /**
     * Sets up the views, restores dialog and refresh state from the bundle, then obtains the
     * playlist. An expandable one is loaded or expanded by the manager service; a fixed one is
     * built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio103831_activity_title);

        // Create audio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View newView = stub.inflate();
            // A failed inflation hides the stub.
            if(newView == null) stub.setVisibility(View.GONE);
        }

        // Controls to connect to our audio service.

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Create a recycler view and assign a linear layout manager to it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the recycler's own size, which setHasFixedSize lets it rely on.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set a theme index

        if(themeIndex == -1) {
            themeIndex = AppInfo.getAccentColor(this);
        }

        // App state.

        boolean oldStartListLoad = false;

        if(savedInstanceState != null) {
            // Restore UI state from the savedInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved gettingTrackItem means a track-info fetch was running; it later sets the
            // playlist age limit to 0.
            oldStartListLoad = (gettingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle refreshes both statusText and the view.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not repeat the auto-play
        // request.
        if((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;


        // If we're already loading a playlist, we've been rotated/restarted before
        // the playlist has been processed.

        if(Radio103831_PlaylistManager.isLoading(this) == false) {
            // No load is running, so a new request starts here. When one is already running, no
            // second request is made, and its reply is handled by the receivers that onStart
            // registers.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio103831_track_types, R.array.Radio103831_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;    // Request to enable the action in onCreateOptionsMenu
                // Load/expand the playlist from scratch
                long maxAge = 24 * 60 * 60 * 1000;   // Milliseconds
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. An open
                // track-info dialog or an interrupted fetch lowers the limit to 0.
                if(showingTrackInfo) maxAge = 0;
                else if(oldStartListLoad) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, without a
                // manager round trip, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio103831/radio_playlist_472735_260045_103831";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                R.array.Radio103831_track_files,
                                R.array.Radio103831_track_titles,
                                R.array.Radio103831_track_descriptions,
                                R.array.Radio103831_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id. expandPlaylist uses the same id, so isSameAs
                // matches the service's list whichever way the list was built.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a rotation these flags already came from the bundle, so they are only computed
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio103831_track_types, R.array.Radio103831_track_files);
                needRefreshAction = playlistExpandable;    // Request to enable the action in onCreateOptionsMenu
            }
            // If the manager is expanding, the spinner is requested; before the menu exists,
            // updateRefreshItem only sets progressWhenReady.
            if(Radio103831_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) rotation = display.getRotation();

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }


    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when it is dismissed by OK or
     * cancelled. Dialog 3 is an indeterminate progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog createdDialog;

        switch(id) {
            case 2:   // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                createdDialog = dialogBuilder.create();
                break;

            case 3:   // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the fetch, forgets the item and removes
                        // the cached dialog instance.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                createdDialog = progressDialog;
                break;
            default:
                createdDialog = super.onCreateDialog(id);
        }
        return createdDialog;
    }


    /**
     * The share action is pinned to the toolbar when shareMenuVisible is set. The refresh action
     * stays only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) updateRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same content layout used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }


    /**
     * Cancels a running fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Options handled here return true. Items that set handled to false, such as the shuffle
     * entries, are also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        switch(id) {

            case R.id.share:
                String shareText = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, then appends the URI of a remote current item. Without a current
                // service track, it describes the playlist's current item.
                if((audioService != null) && audioService.hasCurrentTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if((playerTitle != null) && (playerTitle.length() > 0) &&
                            (playerTitle.equals(getString(R.string.no_track)) == false))
                    {
                        shareText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem sharePlayer = audioService.getCurrentItem();
                    if(sharePlayer != null) {
                        if(sharePlayer.isRemote()) {
                            if(shareText.length() > 0) shareText += " ";
                            shareText += sharePlayer.uri;
                        }
                    }
                } else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeitem(currentItem);
                    }
                }
                // With nothing to describe, the app name is shared.
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries need a playlist; without one they go on to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The scroll position and state are saved before the playlist is rebuilt by expansion.
            case R.id.refresh:
                // Expand the playlist
                savePlaybackState();
                expandPlaylist();
                Radio103831.buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Only a message is shown.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                Intent stopIntent;
                if(audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
        }
        if(handled) {
            return true;
        }
        return super.onOptionsItemSelected(item) ? true : false;
    }


    @Override
    protected void onPause()
    {
        // Saves the scroll row and player state whenever the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retaining = false;
    }


    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, or starts the fetch for
     * dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {   // Track info

            // Without the flag or the inflated view there is nothing to fill.
            if((showingTrackInfo == false) || (trackInfoView == null)) return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistTitle2 = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same rule: heading, divider line and text are shown when
            // the value is non-empty, and all three are hidden otherwise.
            if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if(artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
                if(artistTitle2 != null) artistTitle2.setVisibility(View.VISIBLE);
                if(artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistTitle != null) artistTitle.setVisibility(View.GONE);
                if(artistTitle2 != null) artistTitle2.setVisibility(View.GONE);
                if(artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumTitle2 = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if(albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
                if(albumTitle2 != null) albumTitle2.setVisibility(View.VISIBLE);
                if(albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumTitle != null) albumTitle.setVisibility(View.GONE);
                if(albumTitle2 != null) albumTitle2.setVisibility(View.GONE);
                if(albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearTitle2 = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if(yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
                if(yearTitle2 != null) yearTitle2.setVisibility(View.VISIBLE);
                if(yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearTitle != null) yearTitle.setVisibility(View.GONE);
                if(yearTitle2 != null) yearTitle2.setVisibility(View.GONE);
                if(yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastTitle2 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                if(shoutcastTitle2 != null) shoutcastTitle2.setVisibility(View.VISIBLE);
                if(shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                if(shoutcastTitle2 != null) shoutcastTitle2.setVisibility(View.GONE);
                if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionTitle2 = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if(descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
                if(descriptionTitle2 != null) descriptionTitle2.setVisibility(View.VISIBLE);
                if(descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted so the scroll runs after the dialog's views are laid out,
                        // restoring the offset saved before recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
                if(descriptionTitle2 != null) descriptionTitle2.setVisibility(View.GONE);
                if(descriptionText != null) descriptionText.setVisibility(View.GONE);
            }

        } else if(id == 3) {   // Getting track info
            // Start a new AsyncTask to get the metadata for the selected track
            AudioItem tracktItem = gettingTrackItem;
            // With no item to fetch, an error runnable is posted instead.
            if(tracktItem == null) {
                if(handler != null) {
                    handler.post(new Radio103831ErrorRunnable(this));
                }
                return;
            }

            if(tracktItem.type.isLive()) {

                // A live stream whose URL equals lastBadHtml is not fetched again; the dialog then
                // opens with empty stream stats.
                if(hasNewHtml(tracktItem.uri)) {
                    gettingTrackItem = tracktItem;  // For orientation changes.
                    StreamInfoTask task = new StreamInfoTask(new Radio103831StreamInfoCallback(this, tracktItem));
                    trackInfoTask = task;
                    task.execute(new String[] { tracktItem.uri });

                } else {

                    showTrackInfo(tracktItem, StreamStats.empty());
                }

            } else {

                // Stored again so that a rotation during the fetch can restart it.
                gettingTrackItem = tracktItem;  // For orientation changes.
                TrackInfoListener listener = new Radio103831TrackInfoListener(this, tracktItem);
                if(tracktItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    String assetPath;
                    try {
                        assetPath = tracktItem.uri;
                        // Example: playlist folder "radio" and URI "a.mp3" give the asset path
                        // "radio/a.mp3"; a null or empty folder leaves the URI as it is.
                        String assetDir = (playlist != null) ? playlist.folder : null;
                        if((assetDir == null) || ("".equals(assetDir))) {
                            // Use the path as it is.
                        } else {
                            assetPath = assetDir + "/" + assetPath;
                        }
                        // openFd throws IOException when the asset cannot be opened, which the
                        // catch below handles.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });

                    } catch (IOException e) {
                        // The fetch state is cleared and a show-info runnable for the item is
                        // posted, so the dialog still opens.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio103831ShowInfoRunnable(this, tracktItem));
                        }
                        return;
                    }

                } else {
                    // Tracks that are not assets are read from their URI by StreamMetadataTask.
                    StreamMetadataTask task = new StreamMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { tracktItem.uri });
                }
            }

        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {   // Ringtone
                // An empty result array is treated as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {   // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {   // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. After an expansion the list is expanded again,
        // after a save it is reloaded with a one-day age limit, and other statuses leave it alone.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103831_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;   // Milliseconds
                loadPlaylist(maxAge);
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
        // Marks that the instance is being retained across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the track-info, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of the track info dialog.
        if(showingTrackInfo && (trackInfoView != null)) {
            // The live scroll offset is stored only while the dialog is showing; otherwise no
            // offset is stored and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so that onCreate can restore the title text.
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service, registers the three receivers and refreshes the controls; onStop
     * reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the AudioService service if we aren't already bound.
        if((serviceBound == false) && (serviceStarted == false)) {
            serviceStarted = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the START action and the player type
            // go in the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our broadcast receivers.

        if(audioReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // through it inside the app reach them.
            IntentFilter broadcastFilters = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            broadcastFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, broadcastFilters);
        }

        if(ringtoneReceiver == null) {
            IntentFilter broadcastFilters = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            broadcastFilters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilters);
        }

        if(playlistReceiver == null) {
            IntentFilter broadcastFilters = new IntentFilter("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilters.addAction("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.broadcast.ERROR");
            broadcastFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, broadcastFilters);
        }

        // Shows the service's state at once if it is already connected.
        updatePlaybackViews();
    }


    /**
     * Saves the playlist, stops the cache task, unbinds, unregisters the receivers and stops the
     * position updates.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable) {
            // Don't save the playlist while a save is in progress
            if(Radio103831_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Disconnect from AudioService
        if(serviceBound || serviceStarted) {
            // Unbinding also when only serviceStarted is set matches the bindService calls, which
            // set that flag before the connection exists.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister from observing local broadcasts
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver  = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver  = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver  = null;
        }
        // Stops the position updates posted on the time label.
        if(timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        // Clearing these makes later updates look the views up again; updatePlaybackViews also
        // uses a null trackTitleView as its cue to reset the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }


    @Override
    protected void onToolbarSwatchReady(int undominantColor, int newToolbarTextColor)
    {
        // -1 means there is no swatch colour, and the controls keep their background.
        if (undominantColor != -1) {
            toolbarColor = undominantColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(newToolbarTextColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Shows the refresh progress on the menu item, or remembers to do so
     * once the options menu has been created.
     */
    private void updateRefreshItem()
    {
        boolean needProgress = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        }
        // Saved in the bundle, so a spinner request made before the menu existed survives
        // recreation and is applied in onCreateOptionsMenu.
        progressWhenReady = needProgress;
    }


    /**
     * Removes the spinner and cancels any deferred spinner request.
     */
    private void hideRefreshItem()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }


    // True if the service is playing this activity's playlist
    private boolean isServicePlaylist()
    {
        // Compares with isSameAs, which matches playlists by the id set in onCreate and
        // expandPlaylist.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }


    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);  // Only available on API 23+
        }
        return true;    // Granted at install time before API 23.
    }


    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports no phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private boolean cacheFileExists(String fileName)
    {
        // Needs the bound cache service to resolve the name to a path; null or empty names count
        // as missing.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    private void updatePlaybackViews()
    {
        // Runs only when the service plays this playlist; otherwise the controls keep what they
        // show.
        if((audioService != null) && isServicePlaylist()) {
            if(audioService.hasCurrentTrack()) {
                // The title is fetched from the service only when the view reference has been
                // cleared, as playTrack and onStop do.
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if(position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    if(timeCurrentView != null) {
                        // Removing the callback first keeps two update chains from running side by
                        // side.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void playTrack(int trackIndex)
    {
        // Sets the local cursor, then starts the service's play action for that index when the
        // adapter has a track there and the service is bound.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must be non-null here, and its adapter must be a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }

        if(track != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the reference makes updatePlaybackViews take the new title from the
                // service.
                trackTitleView = null;
                // When the service is not yet bound, it is bound with the play intent, and the
                // connection callback then updates the views.
                if(serviceBound == false) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackViews();
                }
            }
        }
    }


    private String describeRingtoneType(int type)
    {
        // Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
        // any other value.
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }


    private void setTrackAs(int index, int ringtonetype)
    {
        // Requires mounted external storage, a valid index and a track that is not a live stream;
        // a ringtone also needs telephony. The item, its playlist folder and the type are sent to
        // SetRingtoneService.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist thePlaylist = playlist;
            if(thePlaylist != null) {
                AudioItem track = null;
                if(thePlaylist.isValidIndex(index)) {
                    track = thePlaylist.getItem(index);
                }
                if(track != null) {
                    if(track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                describeRingtoneType(ringtonetype)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a phone.
                    if(hasTelephony() || (ringtonetype != RingtoneManager.TYPE_RINGTONE)) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", track);
                        setIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", thePlaylist.folder);
                        setIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", ringtonetype);
                        startService(setIntent);
                    } else { /* Not a phone */
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtonetype)), Toast.LENGTH_LONG).show();
        }
    }


    private static String buildEventName()
    {
        // Returns "radio_event": the category is lowercased and "_event" appended.
        String eventCategory = "Radio".toLowerCase();
        String eventName = eventCategory + "_event";
        return eventName;
    }


    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Applies the mode to the service and to the playlist, stores its name under REPEAT_MODE,
        // then shows the optional toast; a null or empty toast text shows nothing.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously.
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }


    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Both playlists are updated; they may be the same object once the service's list has been
        // adopted.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // The mode name is stored under PLAYLIST_MODE in the shared audio preferences.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }


    private void showToast(String text)
    {
        // Reuse a single Toast so that repeated taps don't queue several of them.
        if(text == null || text.length() == 0) return;
        // The toast is created once with empty text and then reused for each message.
        if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null) {
            toast.setText(text);
            toast.show();
        }
    }


    private void applyToolbarColors(int newToolbarDominantColor)
    {
        // -1 asks for the toolbar theme's text colour; if the theme attribute resolves to 0,
        // currentColor keeps its previous value.
        if(newToolbarDominantColor == -1) {
            int toolbarTextAppearance = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTextAppearance != 0) {
                newToolbarDominantColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTextAppearance));
                currentColor = newToolbarDominantColor;
            }
        } else {
            currentColor = newToolbarDominantColor;
        }

        // toolbarTextColor starts as currentColor and takes the theme's tint of it when the theme
        // resolves.
        toolbarTextColor = currentColor;
        int toolbarTextAppearance = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTextAppearance != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarTextAppearance), currentColor);
        }

        // The same currentColor tints the play, pause and stop icons and the title and time texts.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setTimeText(String posnText)
    {
        // Looks the view up when the field is null, as after onStop; nothing is shown if the
        // layout lacks it.
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(posnText);
        }
    }


    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = titleText;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }


    void showTrackInfo(AudioItem item, StreamStats stats)
    {
        // The fetch state is cleared at once, and the dialog work is posted to the main-thread
        // handler.
        gettingTrackItem = null;
        trackInfoTask = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String properties;
                    // Stats are used unless they are null or are the StreamStats.empty() instance,
                    // which is compared by identity.
                    if((stats != null) && (stats != StreamStats.empty())) {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = stats.getSongTitle();
                        // A non-empty song title is placed under the station name after a blank
                        // line.
                        if(songTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online.
                        String availability = getString(
                                stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(
                                R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(
                                R.string.metadata_bitrate, stats.bitrate);
                        // The stream lines go into the shoutcast section, one per line, while
                        // artist, album and year are emptied so that their sections are hidden.
                        properties = availability + newLine + listeners + newLine + peakListeners + newLine +
                                maxListeners + newLine + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        properties = "";
                    }
                    trackInfoShoutcast = properties;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    private boolean hasNewHtml(String metaDataUrl)
    {
        // True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, any
        // non-null URL counts as new.
        return ((metaDataUrl != null) && metaDataUrl.equals(lastBadHtml) == false);
    }


    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while this activity's playlist is playing; in every other
        // case the play button shows.
        boolean visible = (isPlaying && isServicePlaylist());
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void mergeServicePlaylist(Playlist activityPlaylist)
    {
        // Aligns the activity's list with what the service is playing, then hands the list to the
        // service.
        if((audioService != null) && (activityPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the lists differ in content but share an id, the current index is carried
                // over. A list with another id is left to the service, and the method returns
                // without handing anything over.
                if(servicePlaylist.isEqualTo(playlist) == false) {
                    if(servicePlaylist.isSameAs(activityPlaylist) == false) {
                        return;
                    }
                    // Restore the current track of the activity's playlist to that of the last played item.
                    int servicePlayingIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise that item is searched for in the activity's list,
                    // first as an item and then by URI. Example: the service plays URI "x", found
                    // at index 4 in this list, so index 4 becomes current.
                    if((servicePlayingIndex == -1) ||
                            (AudioItem.areSame(servicePlaylist.getItem(servicePlayingIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if(servicePlayingItem != null) {
                            int newPlayingTrack = activityPlaylist.indexOf(servicePlayingItem);
                            if(newPlayingTrack == -1) {
                                String assetId = servicePlayingItem.uri;
                                newPlayingTrack  = activityPlaylist.indexOfUri(assetId);
                            }
                            servicePlayingIndex = newPlayingTrack;
                        } else servicePlayingIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the current index unchanged.
                    if(activityPlaylist.isValidIndex(servicePlayingIndex)) {
                        activityPlaylist.setCurrentIndex(servicePlayingIndex);
                    }
                }
                // The player state is copied so that savePlaybackState can store it.
                activityPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(activityPlaylist);
            audioService.playerType = 3;
        }
    }


    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.SAVE", null, this, Radio103831_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103831_playlist.json");
        // The playlist travels through the manager's static current playlist, not the intent, so
        // it must be set before the service starts.
        Radio103831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    private void expandPlaylist()
    {
        // Builds a base list with the resource path and the same class-name id used in onCreate,
        // publishes it as the manager's current playlist, and sends the resource array ids with a
        // request to save after expanding.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472735.Radio103831.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio103831_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103831/radio_playlist_472735_260045_103831";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id lets isSameAs match this list with the one built in onCreate or
        // held by the service.
        expander.id = getClass().getName();
        Radio103831_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103831_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103831_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103831_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103831_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103831_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner is shown until PLAYLIST_EXPANDED or an expansion error hides it.
        updateRefreshItem();
    }


}

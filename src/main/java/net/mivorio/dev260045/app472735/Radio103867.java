/*
 * Runs a radio playlist screen: it lists a Playlist in a RecyclerView, binds AudioService for
 * playback and sends it commands as service intents. The playlist is built at once from resource
 * arrays or, when expandable, loaded and expanded by Radio103867_PlaylistManager, whose results
 * come back as local broadcasts. AudioServiceReceiver turns playback broadcasts into button,
 * title, time and progress updates, but only while the service holds this same playlist. onStart
 * binds and registers receivers, onServiceConnected reconciles the two playlists and runs any
 * pending auto-play, and onStop saves, unbinds and unregisters. Track info goes from dialog 3
 * through a lookup task to dialog 2.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the rows, because refreshAdapter passes this to PlaylistAdapter for
 * those roles.
 */
public class Radio103867 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart and unregistered in onStop for the audio service's state, position,
     * now-playing text, track and error broadcasts, so it only updates this screen while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped when the service is missing, this screen has no playlist,
            // or the service holds a different playlist, so playback of another list cannot move
            // these controls.
            if(!isPlayingThisPlaylist())
                return;
            if("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra is not the exact
                // name of a PlayerState constant, and NullPointerException when the STATE extra is
                // missing.
                switch(AudioService.PlayerState.valueOf(stateName))
                {
                // Preparing shows the pause button at once and rewinds the bar and clock to zero,
                // so the old track's position is not shown while the new one loads.
                case Preparing:
                    // Passing 0 to setVisibility is View.VISIBLE; stopping the blinker alone could
                    // leave the time hidden mid-blink.
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    if(blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    if(progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    // progressBar is cleared in onStop, so it is looked up again here before the
                    // reset.
                    if(progressBar == null)
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                    if(progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if(blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    // A title that is already the "no track" message is kept; any other title is
                    // blanked once playback stops.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // refreshPlaybackUi also reposts progressUpdater, which restarts the
                    // once-a-second position polling for the new playing state.
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    if(blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    break;

                case Paused:
                    updatePlayButtons(false);
                    // While paused the blinker keeps flipping the time view so the stopped
                    // position flashes.
                    if(blinker != null)
                        blinker.start();
                    break;

                default:
                    break;
                }
                // Rows are repainted after every state change so the adapter can show the new
                // state on the current track; playlistView is set in onCreate before any receiver
                // is registered.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 and is used both as the progress value
                // and, through TimeFormat, as the clock text.
                if(progressBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormat.format(position));
                return;
            }
            if("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" message. A non-empty text that
                // arrives while the service is stopped and a real title is showing becomes blank
                // instead, so a stopped player shows no stale track name.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                } else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED takes no action here; only ERROR reaches the body, and its message,
            // when present, replaces the track title.
            if(!"net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Reconciles the cache entries of the playlist's items with the files on disk, the network
     * state and what the audio service is playing, on a background thread. It returns whether any
     * entry changed, and onPostExecute repaints the list only then; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * The activity whose playlist and services are read; doInBackground dereferences it at
         * once, so it must be set before execute.
         */
        Radio103867 owner;

        @Override
        protected Object doInBackground(Object params[])
        {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if(playlist != null && owner.cacheService != null)
            {
                // Network availability and download permission are read once, so the whole pass
                // works from the same two values.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(owner.audioService != null)
                {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item, and no item is
                    // treated as the current one.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so a cancel from onStop ends the
                    // pass between items.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if(owner.cacheService.hasEntry(uri))
                        {
                            CacheItem entry = owner.cacheService.getCacheItem(uri);
                            // A cached flag is kept only while the network is available and the
                            // file still exists; for example, with no network every cached flag in
                            // the list is cleared.
                            if(entry.cached)
                            {
                                if(!(networkAvailable && owner.isCachedFileAvailable(entry.fileName)))
                                {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download not yet flagged is marked cached when its
                                // file exists and the network is up; otherwise its state goes back
                                // to NONE.
                                if(networkAvailable && owner.isCachedFileAvailable(entry.fileName))
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cachestate = entry.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is downloadable and not live. An entry still shown as
                            // playing or streaming that is not the service's current item of this
                            // playlist is set to STOPPED.
                            if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLive())
                                    owner.cacheService.downloadFile(item.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; when the service is neither playing nor paused, continue leaves
                        // that entry's state as it was.
                        if(samePlaylist && isCurrent)
                        {
                            CacheItem.CacheState newState;
                            if(owner.audioService.isPlaying())
                            {
                                if(owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else
                            {
                                if(!owner.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without an audio service only the cached-flag and downloaded-file checks
                    // run; queued downloads and playback states are not touched.
                    int count = owner.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(owner.cacheService.hasEntry(uri))
                        {
                            CacheItem entry = owner.cacheService.getCacheItem(uri);
                            if(entry.cached)
                            {
                                if(networkAvailable && owner.isCachedFileAvailable(entry.fileName))
                                    continue;
                                owner.cacheService.setItemFlag(uri, false);
                            } else
                            {
                                if(entry.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(networkAvailable && owner.isCachedFileAvailable(entry.fileName))
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else
            if(owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }
            // The result is false when the playlist or the cache service is missing, since no
            // entry was examined.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or a pass that changed nothing leaves the list as drawn.
            if(!isCancelled() && changed.booleanValue() && owner.playlistView != null)
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
        }
    }

    /**
     * Receives the playlist manager's results after loadPlaylist or expandPlaylist and installs
     * the new playlist in the list and, when it may, in the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean adoptPlaylist = false;
                // Decided before the playlist field is replaced: the service adopts the new list
                // only if it has none or holds the list being replaced, so playback of another
                // list is left alone.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    adoptPlaylist = true;
                // The modes are read before the assignment because getShuffleMode reads the
                // current playlist; read afterwards it would return the loaded playlist's own
                // mode. getRepeatMode yields OFF, so a loaded playlist starts with repeat off.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Radio103867_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist carries the service's current index and player state
                    // into the new list before the adapter shows it; savePlaylist then writes it
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if(adoptPlaylist)
                    {
                        // The service receives the same object as the screen, so index changes it
                        // makes show up in this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Reconnects the pause blink after the reload when the service is paused on
                    // this playlist.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinker != null)
                        blinker.start();
                }
            } else
            if("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // A not-loaded result above falls back to expandPlaylist. An expanded result
                // installs the playlist like a loaded one but does not call savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean adoptPlaylist = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    adoptPlaylist = true;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Radio103867_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else
            if(!"net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED takes no action. For ERROR the status extra names a
                // PlaylistStatus; only ERROR_EXPANDING hides the refresh spinner, and save or load
                // errors change nothing on screen.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    switch(PlaylistStatus.valueOf(statusName))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling on this screen.
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR results and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action))
                "net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action);
        }

        public SetRingtoneReceiver()
        {
        }
    }


    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * The list on screen; replaced by manager results and, when the service already holds the same
     * playlist, by the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle; it survives recreation through the "StatusText"
     * bundle key and is compared with the "no track" message by the receiver.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast;
    /**
     * -1 means no ringtone request is pending; 1, 2 and 3 pick ringtone, notification or alarm and
     * are kept across the permission dialogs and the write-settings screen.
     */
    private int permissionRequestCode;
    /**
     * The track index for the pending ringtone request, or -1.
     */
    private int permissionArg;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onCreate clears it
     * and the auto-play paths clear it again after use.
     */
    private boolean needsAutoPlay;
    /**
     * The "AutoPlayTrack" extra of a fresh launch, or -1; consumed by onServiceConnected or
     * refreshAdapter, whichever first sees both the service and the playlist.
     */
    private int pendingAutoPlayIndex;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is there.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Filled from AppInfo.getAccentColor in onCreate while still -1, and passed to
     * AppInfo.getAppName when share text is empty.
     */
    int fallbackTitleId;
    private boolean showShareAction;
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private int lastRotation;
    private int iconColor;
    private int toolbarColor;
    private int swatchColor;
    private MenuItem refreshItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set so a binding still in flight is also released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheController cacheListener;
    /**
     * These views are looked up lazily by the setters; onStop clears progressBar and
     * trackTitleView so the next update looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Repeats the toggle Runnable while playback is paused, making the time text flash.
     */
    private BlinkController blinker;
    private boolean blinkVisible;
    /**
     * Polls the service position once a second while it plays; refreshPlaybackUi and the receiver
     * start it.
     */
    private Runnable progressUpdater;
    /**
     * Created with the activity, so it posts to the thread the activity was constructed on, the
     * main thread.
     */
    private final Handler handler;
    private CacheSyncTask cacheSyncTask;
    private boolean retainingConfig;
    /**
     * The item whose track information is being fetched; saved under "GettingTrackInfo" so a
     * lookup in progress survives recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * A URI compared by isNewHtml; a live item with this URI skips the stream info lookup and
     * shows empty stats. Volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * These strings hold what the track info dialog shows; they are saved in the bundle and filled
     * into dialog 2 by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    public Radio103867()
    {
        // -1 is the "unset" value for the title id, the pending permission pair, the rotation and
        // the auto-play index, and each is tested against -1 later.
        fallbackTitleId = -1;
        permissionRequestCode = -1;
        permissionArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        iconColor = 0xdfffffff;
        toolbarColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        canShare = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        pendingAutoPlayIndex = -1;
        // Runs when the bind from onStart or playTrack completes.
        audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder carries a reference to the service, which is read once and kept until
                // onDestroy.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinker != null)
                    blinker.start();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already holds a non-empty playlist that is the same as this
                    // one, the screen switches to the service's instance so both share index and
                    // state. When the service holds nothing, it is handed this playlist. A
                    // non-empty different playlist is left alone on both sides.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track index from the launch intent takes priority over needsAutoPlay; for
                    // example, a launch with AutoPlayTrack 2 plays row 2 and clears both flags.
                    if(pendingAutoPlayIndex >= 0)
                    {
                        playTrack(pendingAutoPlayIndex);
                        pendingAutoPlayIndex = -1;
                        needsAutoPlay = false;
                        return;
                    }
                    if(needsAutoPlay)
                    {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; the audioService reference stays set, so later checks
                // still read it.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Once connected, the cache service is pointed at its data file and asked to load
                // this screen's cache file.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.requestLoad("Radio103867_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                cacheListener = null;
            }
        };
        // Each run flips the time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
        // view's space, so the controls do not shift while it flashes.
        blinker = new BlinkController(new Runnable() {

            @Override
            public void run()
            {
                if(currentTimeView != null)
                {
                    TextView timeView = currentTimeView;
                    int visibility;
                    if(blinkVisible)
                        visibility = 0;
                    else
                        visibility = 4;
                    timeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {

            @Override
            public void run()
            {
                // Position -1 means the service has no position, shown as "0:00". The Runnable
                // reposts itself 1000 ms later only while the service is playing, so polling stops
                // on pause or stop until something restarts it.
                if(audioService != null)
                {
                    if(progressBar != null)
                    {
                        int position = audioService.getPosition();
                        if(position != -1)
                        {
                            progressBar.setProgress(position);
                            setTimeText(TimeFormat.format(position));
                        } else
                        {
                            progressBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if(audioService.isPlaying())
                            progressBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    int position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormat.format(position));
                    else
                        setTimeText("0:00");
                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the extra passes the
     * longest age in milliseconds the caller accepts, 86400000 (24 hours) or 0. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.action.LOAD", null, this, Radio103867_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103867_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The request code and track are stored first so the dialog buttons and
     * onRequestPermissionsResult can pick them up. Without storage permission this shows the
     * rationale dialog or asks the system directly and returns; with it, code 1, 2 or 3 becomes
     * ringtone type 1, 2 or 4 and the pending pair is cleared.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionArg = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means the storage write permission is not
        // held yet.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int which)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. The OK
                        // path returns without clearing permissionArg, because
                        // onRequestPermissionsResult still needs the track index.
                        switch(which)
                        {
                        case -1:
                            ActivityCompat.requestPermissions(Radio103867.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            return;

                        default:
                            permissionRequestCode = -1;
                            break;

                        case -2:
                            permissionRequestCode = -1;
                            break;
                        }
                        permissionArg = -1;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestCode = -1;
                        permissionArg = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            return;
        }
        switch(requestCode)
        {
        case 1:
            setRingtone(trackIndex, 1);
            break;

        case 2:
            setRingtone(trackIndex, 2);
            break;

        case 3:
            setRingtone(trackIndex, 4);
            break;

        default:
            break;
        }
        permissionRequestCode = -1;
        permissionArg = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if(position < 0)
        {
            return;
        } else
        {
            playTrack(position);
            eventString();
            getActivityTitleForAnalytics();
            return;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        // The group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back. Track info (group 6) is offered only when the row has
        // an item; the ringtone entry also needs a phone radio.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(canSetRingtone && hasPhoneService())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(canSetNotification)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(canSetAlarm)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(canShare)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio103867_activity_title);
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

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If the permission is now held and a request is pending, the ringtone flow is retried,
        // which may still ask for storage permission; otherwise the pending pair is cleared.
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionArg != -1)
                    requestRingtoneSet(permissionRequestCode, permissionArg);
            } else
            {
                permissionRequestCode = -1;
                permissionArg = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int viewId = view.getId();
        // Play hands this playlist to the service and starts the playlist's current index, or 0
        // when there is no playlist.
        if(viewId == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventString();
                getActivityTitleForAnalytics();
            }
        } else
        if(viewId == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(viewId == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(viewId == R.id.prev)
        {
            // When the service plays this playlist, previous and next go to it; otherwise only the
            // local index moves and the rows repaint, with nothing played.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(viewId == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(viewId == R.id.indicator_shuffle)
        {
            // Any shuffle mode other than SEQUENTIAL, including a null one, switches to
            // SEQUENTIAL.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatmode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item this
        // screen did not add.
        int index = menuitem.getItemId();
        if(index == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Showing dialog 3 makes onPrepareDialog start the lookup for pendingItem, so pendingItem
        // has to be set before showDialog.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null)
                {
                    item.type.isLive();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent shareIntent = null;
        boolean changed = false;
        switch(groupId)
        {
        case 1:
            // Ringtone, notification and alarm first need the system write-settings permission;
            // with it, requestRingtoneSet then checks the storage permission.
            if(canSetRingtone)
            {
                if(canWriteSettings())
                {
                    requestRingtoneSet(1, index);
                    return true;
                }
                requestWriteSettings(1, index);
                return true;
            }
            break;

        case 2:
            if(canSetNotification)
            {
                if(canWriteSettings())
                {
                    requestRingtoneSet(2, index);
                    return true;
                }
                requestWriteSettings(2, index);
                return true;
            }
            break;

        case 3:
            if(canSetAlarm)
            {
                if(canWriteSettings())
                {
                    requestRingtoneSet(3, index);
                    return true;
                }
                requestWriteSettings(3, index);
                return true;
            }
            break;

        case 4:
            if(canShare)
            {
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        String nowPlaying = formatNowPlaying(item);
                        // formatNowPlaying returns the bare "listening to" text with an empty
                        // argument when the item has neither title nor URI; then the app name is
                        // shared instead.
                        String toastText = nowPlaying.equals(getString(R.string.listening_to, "")) ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId)) : nowPlaying;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", toastText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null && item.isDownloadable() && !item.type.isLive())
                {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so
                    // PendingIntents for different tracks are not matched to one already created.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    // Builds a deferred play command for this track: index, player type, playlist
                    // id, manager prefix, the title when present, and a nested deferred load of
                    // the playlist file, so playback can begin after the download without this
                    // screen.
                    Intent playIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX", Radio103867_PlaylistManager.getPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
                    Intent loadIntent = Radio103867_PlaylistManager.createLoadIntent(this, "Radio103867_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(playPendingIntent != null)
                    {
                        // With the cache service bound the download is queued on it directly;
                        // otherwise a DOWNLOAD intent carrying the same auto-play PendingIntent
                        // starts the cache service.
                        if(cacheService != null)
                        {
                            cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        eventString();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                // Plain download: only downloadable, non-live items; the URI goes to the bound
                // cache service or in a DOWNLOAD intent with auto-play off.
                if(item != null && item.isDownloadable() && !item.type.isLive())
                {
                    if(cacheService != null)
                    {
                        cacheService.downloadFile(item.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        case 13:
            if(playlist != null && cacheService != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null)
                {
                    cacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;

        case 14:
        case 15:
            playTrack(index);
            eventString();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause and stop from the menu apply only when the row is the current index of the
            // playlist the service holds.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;

        case 18:
            // Reset sets the stored progress of the track to 0 in the cache and, when the row is
            // the service's current track, also resets playback, then repaints the rows.
            if(audioService != null && playlist != null)
            {
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if(cacheService != null)
                        cacheService.setProgress2(playlist.getUri(index), 0);
                    changed = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setProgress2(playlist.getUri(index), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null)
                {
                    // Removal goes to the bound cache service, or to a DELETE intent when it is
                    // not bound.
                    if(cacheService != null)
                    {
                        cacheService.removeCachedFile(item.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        // A case whose conditions fail breaks out here and still reports the item as consumed,
        // without passing it to super.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio103867_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            // The controls stub becomes radio_controls; an inflated id of -1 (View.NO_ID) lets the
            // inflated root keep the id from its own layout.
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // playlistView is used without null checks in many places, so the recycler must exist in
        // the layout.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if(fallbackTitleId == -1)
            fallbackTitleId = AppInfo.getAccentColor(this);
        boolean trackInfoRestored;
        // trackInfoRestored marks that track info was showing or a lookup was pending, which
        // changes the load age below.
        if(bundle != null)
        {
            // Restores the fields onSaveInstanceState wrote, under the same keys.
            trackInfoRestored = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoRestored = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoRestored = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play request.
        if(intent != null && bundle == null)
        {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // When the manager is not already loading or expanding, a non-expandable playlist is built
        // at once from the resource arrays and shown, while an expandable one shows the refresh
        // item and is loaded from its saved file.
        if(!Radio103867_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio103867_track_types, R.array.Radio103867_track_files);
            if(!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio103867/radio_playlist_472735_260045_103867";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio103867_track_files, R.array.Radio103867_track_titles, R.array.Radio103867_track_descriptions, R.array.Radio103867_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            } else
            {
                refreshNeeded = true;
                long maxAgeMillis;
                if(!showingTrackInfo && !trackInfoRestored)
                    maxAgeMillis = 86400000L;
                else
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            }
        } else
        {
            // The manager is already busy: on a fresh start the expandable flags are computed
            // again, on recreation the saved ones are kept, and an expansion in progress gets the
            // refresh spinner.
            if(bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio103867_track_types, R.array.Radio103867_track_files);
                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }
            if(Radio103867_PlaylistManager.isExpanding(this))
                updateRefreshState();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 asks applyColorTheme to take the icon color from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view; both buttons clear showingTrackInfo so it is not reopened
            // after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            // Cancelling the progress dialog cancels the lookup task and removes dialog 3, so the
            // next lookup builds a fresh one; with no task running the cancel does nothing more.
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                updateRefreshState();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps a lookup from finishing into a destroyed activity.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
            // scroll back to it.
            savePlaylistState();
            expandPlaylist();
            eventString();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            String shareText = "";
            // Share text comes from the service's now-playing text plus the URI for a remote item;
            // without a service track it comes from the playlist's current item, and with nothing
            // the app name is shared.
            if(audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, nowPlayingText);
                AudioItem item = audioService.getCurrentItem();
                if(item != null && item.isRemote())
                {
                    if(shareText.length() > 0)
                        shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                    shareText = (new StringBuilder()).append(shareText).append(item.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                shareText = formatNowPlaying(playlist.getCurrentItem());
            String text = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId)) : shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        }

        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives them
        // after the mode is set.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position, player state and current index each time the screen
        // leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // The dialog is filled only while showingTrackInfo is set; showTrackInfo sets it
            // before showDialog for this reason.
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
                String title;
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                titleView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each field shows its heading, line and text with VISIBLE (0) when the text is
            // non-empty, and hides all three with GONE (8), which frees their space, when it is
            // empty.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(0);
                if(artistLine != null)
                    artistLine.setVisibility(0);
                if(artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(0);
                }
            } else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(8);
                if(artistLine != null)
                    artistLine.setVisibility(8);
                if(artistText != null)
                    artistText.setVisibility(8);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(0);
                if(albumLine != null)
                    albumLine.setVisibility(0);
                if(albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(8);
                if(albumLine != null)
                    albumLine.setVisibility(8);
                if(albumText != null)
                    albumText.setVisibility(8);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(0);
                if(yearLine != null)
                    yearLine.setVisibility(0);
                if(yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(8);
                if(yearLine != null)
                    yearLine.setVisibility(8);
                if(yearText != null)
                    yearText.setVisibility(8);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(0);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(0);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            } else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(8);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(8);
                if(shoutcastText != null)
                    shoutcastText.setVisibility(8);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(0);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(0);
                if(descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text is laid out; scrolling at
                    // once would happen against the old content height.
                    if(scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(8);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(8);
                if(descriptionText != null)
                    descriptionText.setVisibility(8);
            }
            return;
        }
        if(id != 3)
            return;
        // A live item is looked up with StreamInfoTask unless its URI equals lastBadHtml, which
        // shows empty stats at once. An asset is read through its file descriptor, and any other
        // item by StreamMetadataTask on its URI.
        final AudioItem item = pendingItem;
        if(item != null)
        {
            if(item.type.isLive())
            {
                if(isNewHtml(item.uri))
                {
                    pendingItem = item;
                    StreamInfoTask.Callback streamListener = new StreamCallback(this, item);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] {
                        item.uri
                    });
                    return;
                }
                showTrackInfo(item, StreamStats.empty());
                return;
            }
            pendingItem = item;
            TrackInfoListener action = new TrackInfoHandler(this, item);
            if(item.isAsset())
            {
                AssetInfoTask assetinfotask = new AssetInfoTask(action);
                infoTask = assetinfotask;
                try
                {
                    String uri = item.uri;
                    String location = playlist != null ? playlist.folder : null;
                    // The asset path joins the playlist folder and the item URI: folder "tracks"
                    // and URI "a.mp3" give "tracks/a.mp3"; with no folder the URI is used as it
                    // is.
                    String file = location != null && !"".equals(location) ? location + "/" + uri : uri;
                    assetinfotask.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(file)
                    });
                    return;
                }
                catch(IOException exception)
                {
                    exception.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if(handler != null)
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    return;
                }
            }
            StreamMetadataTask newInfoTask = new StreamMetadataTask(action);
            infoTask = newInfoTask;
            newInfoTask.execute(new String[] {
                item.uri
            });
            return;
        }
        // With no pending item, an error toast is posted instead.
        if(handler != null)
            handler.post(new ToastErrorRunnable(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            // grantResults is empty when the request was interrupted; 0 is PERMISSION_GRANTED.
            // Code 3 maps to type 4, the alarm, as in requestRingtoneSet.
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(permissionArg, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(permissionArg, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(permissionArg, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every code, including codes passed to super.
        permissionRequestCode = -1;
        permissionArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen an expandable playlist follows the manager's stored status:
        // EXPANDED expands again, SAVED reloads the file when it is at most 24 hours old.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio103867_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view, so a reopened dialog lands where
        // the reader left it.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding, so repeated onStart calls do not stack
        // bindings; flag 1 is Context.BIND_AUTO_CREATE.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so each start has one registration.
        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it, which would
        // write the file itself.
        if(playlistExpandable && !Radio103867_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, so serviceBinding is reset with
        // serviceBound.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the position polling posted on the time view; the view references are dropped so
        // the next update looks them up again.
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color)
    {
        // A swatch of -1 leaves the controls background unchanged; the color is passed to
        // applyColorTheme in either case.
        if(swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyColorTheme(color);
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

    private void savePlaylistState()
    {
        if(layoutManager == null)
            return;
        // The first fully visible row is saved, or 0 when none is, and refreshAdapter scrolls back
        // to it; commit writes synchronously.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(position == -1)
            position = 0;
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", position);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The modes go to a named preferences file, while the list position uses the activity's own
     * preferences from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Yields the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Returns OFF for every call, so playlists built or installed here start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.action.SAVE", null, this, Radio103867_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103867_playlist.json");
        // The manager takes the playlist from this static setter, so it is set before the save
        // intent starts.
        Radio103867_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshAdapter()
    {
        if(playlistView == null)
            return;
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist.
        if(playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103867));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int position = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        // Auto-play runs only once both playlist and service exist; otherwise the flags wait for
        // onServiceConnected.
        if(playlist != null && audioService != null)
        {
            if(pendingAutoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. The pending index is consumed either way; for
                // example, while the service plays, AutoPlayTrack 2 is dropped unplayed.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(pendingAutoPlayIndex);
                pendingAutoPlayIndex = -1;
            } else
            {
                if(!needsAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            needsAutoPlay = false;
        }
    }

    private void expandPlaylist()
    {
        // The manager receives the playlist skeleton through setCurrentPlaylist and the resource
        // array ids through extras, fills in the tracks and saves afterward; its reply is a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio103867_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103867/radio_playlist_472735_260045_103867";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio103867_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103867_track_files);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103867_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103867_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103867_track_types);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103867_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or marks it pending until the menu exists.
        updateRefreshState();
    }

    private String formatNowPlaying(AudioItem item)
    {
        // A title with details becomes "Title (artist, album, year)" with only the parts present:
        // title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item adds a
        // space and its URI. Without a title the URI is used, and without either the text is
        // empty.
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String titleWithDetails = (new StringBuilder()).append(title).append(" (").toString();
                    if(hasArtist)
                    {
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(artist).toString();
                        if(hasAlbum)
                            titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(", ").append(album).toString();
                        if(hasYear)
                            titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(", ").append(year).toString();
                    } else
                    if(hasAlbum)
                    {
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(album).toString();
                        if(hasYear)
                            titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(year).toString();
                    title = (new StringBuilder()).append(titleWithDetails).append(")").toString();
                }
                if(item.isRemote())
                {
                    if(title.length() > 0)
                        title = (new StringBuilder()).append(title).append(" ").toString();
                    title = (new StringBuilder()).append(title).append(item.uri).toString();
                }
                text = title;
            } else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionArg = trackIndex;
        // OK (-1) opens the system write-settings screen for this app's package with request code
        // 50, which onActivityResult handles; cancel and other buttons clear the pending pair.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                default:
                    permissionRequestCode = -1;
                    permissionArg = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
                    startActivityForResult(intent, 50);
                    return;

                case -2:
                    permissionRequestCode = -1;
                    break;
                }
                permissionArg = -1;
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                permissionRequestCode = -1;
                permissionArg = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 write-settings access comes with installation, so it counts as held.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean hasPhone;
        // A missing telephony manager also counts as having a phone; only type 0, PHONE_TYPE_NONE,
        // counts as none.
        if(telephonymanager == null || telephonymanager.getPhoneType() != 0)
            hasPhone = true;
        else
            hasPhone = false;
        return hasPhone;
    }

    private void updateRefreshState()
    {
        boolean pending = true;
        // When the refresh item exists it is replaced by the progress layout at once; otherwise
        // progressPending asks onCreateOptionsMenu to do it later.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    private void setRingtone(int index, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid index, a non-live
        // item, and a phone radio for a ringtone (type 1); the first to fail shows a toast and
        // stops.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if(!mounted)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if(playlist.isValidIndex(index))
            item = playlist.getItem(index);
        else
            item = null;
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasPhoneService() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            // SetRingtoneService receives the item, the playlist folder and the type, and replies
            // with broadcasts to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }
    }

    private String getRingtoneTypeName(int type)
    {
        android.content.res.Resources resources = getResources();
        int nameResId;
        // The callers pass 1, 2 or 4; any other type throws IllegalArgumentException.
        if(type != 4)
        {
            if(type == 1)
                nameResId = R.string.ringtone;
            else
            if(type == 2)
                nameResId = R.string.notification_sound;
            else
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
        } else
        {
            nameResId = R.string.alarm_sound;
        }
        return resources.getString(nameResId);
    }

    private static String eventString()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist()
    {
        if(audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The check compares the lists by isSameAs, so the two objects may be different
            // instances of the same playlist.
            if(playlist.isSameAs(servicePlaylist))
                return true;
        }
        return false;
    }

    private void playTrack(int index)
    {
        // The local index is set first so the row is marked even when the service is not bound
        // yet. The item is read from the adapter, which refreshAdapter must already have created.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if(playlistadapter != null)
            item = (AudioItem)playlistadapter.getItem(index);
        if(item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing trackTitleView makes refreshPlaybackUi set the title again from the service,
        // since it only does so while that reference is null.
        trackTitleView = null;
        // When not bound, the play intent is also used to bind; onServiceConnected then refreshes
        // the screen.
        if(!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, audioConnection, 1);
            return;
        } else
        {
            refreshPlaybackUi();
            return;
        }
    }

    private void refreshPlaybackUi()
    {
        // Nothing is shown unless the service holds this same playlist, so another list's playback
        // does not appear here.
        if(audioService == null || !isPlayingThisPlaylist())
            return;
        if(audioService.hasCurrentTrack())
        {
            if(trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            String timeText;
            if(position != -1)
                timeText = TimeFormat.format(position);
            else
                timeText = "0:00";
            setTimeText(timeText);
            // Each call while playing restarts the progress update, 1000 ms later.
            if(audioService.isPlaying() && currentTimeView != null)
            {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else
        {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    private void updatePlayButtons(boolean playing)
    {
        // Playing state counts only for this screen's playlist; play shows with VISIBLE (0) when
        // stopped and pause when playing, the other hidden with GONE (8).
        if(!playing || !isPlayingThisPlaylist())
            playing = false;
        else
            playing = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(playing)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(playing)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the title view is missing, so it can still be saved in
        // the bundle.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void applyColorTheme(int color)
    {
        // -1 takes the icon color from the text color of the toolbar theme; any other value is
        // used as given. toolbarColor is the theme's tint of that color, or the color itself
        // without a theme.
        if(color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, themeResId);
                iconColor = ThemeUtils.getTextColor(theme);
            }
        } else
        {
            iconColor = color;
        }
        toolbarColor = iconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
        {
            android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, themeResId);
            toolbarColor = ThemeUtils.getTintColor(theme, iconColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(iconColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(iconColor);
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null)
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean isNewHtml(String uri)
    {
        // False for a null URI or one equal to lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Called from CacheSyncTask's background thread; true only with a cache service, a
        // non-empty file name and an existing file at the path the service builds.
        return cacheService != null && fileName != null && fileName.length() > 0 && (new File(cacheService.getFilePath(fileName))).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Moves the service's place into the new list. When the service's list is not equal to the
        // screen's and is not the same playlist, it returns and the service keeps its own.
        // Otherwise the index comes from the service, or by looking up its current item, then its
        // URI: a current "b.mp3" at row 5 of the new list makes 5 current.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state so the rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Forgets the finished lookup, as showTrackInfo does, before a track-info helper fills the
     * dialog.
     */
    void clearTrackInfoTask()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * With stats, the title becomes the item title, two line breaks and the song title, and the
     * status, listener, peak, maximum and bitrate lines fill the stats field; artist, album and
     * year are blanked and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamStats streamstats)
    {
        String statsText;
        if(streamstats != null && streamstats != StreamStats.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamstats.getSongTitle().length() > 0 ? item.title + newline + newline + streamstats.getSongTitle() : item.title;
            statsText = (new StringBuilder())
                    .append(getString(streamstats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamstats.currentListeners), Integer.valueOf(streamstats.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamstats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamstats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamstats.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            statsText = "";
        }
        trackInfoShoutcast = statsText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once, and the dialog work is posted to the handler
     * so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStats streamstats)
    {
        infoTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    // The progress dialog is removed first, and showingTrackInfo is set before
                    // showDialog(2) so onPrepareDialog fills the fields.
                    removeDialog(3);
                    setTrackInfo(item, streamstats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        // The mode goes to the service, the local playlist and the preferences; a null message, as
        // the options menu passes, shows no toast.
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        // The service's playlist is updated as well, because it may be a separate instance from
        // the one on screen.
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One Toast is reused, so quick repeated toggles replace its text instead of queueing
            // toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

}

/*
 * Runs a radio playlist screen: the list is shown in a RecyclerView, the bound AudioService's
 * state is mirrored into the play, pause, time and title controls, and a two-dialog track-info
 * flow is offered per item. Service updates arrive as local broadcasts in AudioServiceReceiver,
 * and playlist load and expand results arrive in PlaylistManagerReceiver, which swaps the playlist
 * field and passes it to the service. Picking track info stores pendingItem and shows the progress
 * dialog, whose preparation starts a lookup task; showTrackInfo then fills the trackInfo fields
 * and opens the info dialog. Those fields, pendingItem and the dialog scroll survive recreation
 * through the saved-state bundle.
 */
package net.mivorio.dev260045.app472735;

import android.app.Dialog;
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.io.IOException;

/**
 * Radio playlist screen. It binds AudioService in onStart and unbinds in onStop. Its playlist
 * comes from Radio103851_PlaylistManager or straight from the resource arrays. Player and list
 * actions are sent to the services as intents.
 */
public class Radio103851 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog. 2 shows the gathered track info; 3 is an
     * indeterminate progress dialog whose preparation in onPrepareDialog starts the lookup, so
     * showing 3 is what triggers a fetch.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Group ids of the item context menu. Each entry's item id is the playlist position, so
     * onContextItemSelected takes the position from getItemId and the action from getGroupId.
     */
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;

    /**
     * Keys in the shared audio preferences file, where setRepeatMode and setShuffleMode store the
     * chosen mode's enum name.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Keys in this activity's own preferences, written by saveListPosition; refreshAdapter reads
     * PROGRESS_KEY back to restore the list scroll.
     */
    private static final String PROGRESS_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_TRACK_KEY = "currentTrack";

    /**
     * Saved-state keys: onSaveInstanceState writes each of these and onCreate reads them back when
     * the activity is recreated.
     */
    private static final String SHOWING_TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * More saved-state keys, for the pending refresh spinner, the refresh menu item, expandability
     * and the last title text.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String AUDIO_PREFERENCE_NAME = "net.mivorio.dev260045.app472735.AudioActivity";

    private static final String PLAYLIST_FILENAME = "Radio103851_playlist.json";

    /**
     * Oldest stored playlist the manager is asked to accept: 24 × 60 × 60 × 1000 = 86400000 ms,
     * one day. onCreate passes 0 instead while the info dialog was showing or a lookup was
     * pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

    // color / appearance
    int accentColor = -1;
    /**
     * Dark swatch color from onToolbarSwatchReady, painted behind the player controls.
     */
    private int toolbarColor;
    private int defaultColor = -536870913;
    private int textColor = -536870913;

    private boolean retainedInstance;

    // broadcast receivers to refresh UI data
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // audio player service
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Binding guards: serviceBinding is set when bindService is called and serviceBound once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds if
     * either is set and then clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    // broadcast manager for service / activity communication
    private LocalBroadcastManager broadcastManager;


    // application ui switches

    // ui elements - player
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // ui elements - track list
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    // refresh action
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before refreshItem exists, so onCreateOptionsMenu
     * can show it later; also carried across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set only for an expandable
     * playlist, and the item is removed from the menu otherwise.
     */
    private boolean needRefreshAction;

    /**
     * Next visibility the blink runnable applies to the time text; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop or a now-playing update clears the title.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist that is expanded through the playlist
     * manager; it decides whether the playlist is loaded, saved and refreshed through the manager
     * or built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. Load and expand results replace it, and onServiceConnected
     * swaps in the service's own instance when isSameAs matches, so code must read the field
     * afresh rather than keep an earlier reference.
     */
    private Playlist playlist;


    /**
     * One toast reused by showToast; its text is replaced before each show.
     */
    private Toast toast = null;

    /**
     * Built on the thread that creates the activity, the main thread, so runnables posted here run
     * on the UI thread; lookup results reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshAdapter consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    // track info dialog
    private View trackInfoView;
    /**
     * State of the track-info dialog. onPrepareDialog builds the views from these fields and
     * onSaveInstanceState stores them, so a recreated activity shows the same content; they are
     * package-private, so other classes in the package can set them. trackInfoScrollY is the
     * description scroll offset in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when a lookup ends, is cancelled or the activity is destroyed; a non-null saved value makes
     * onCreate treat a lookup as in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so onDestroy and the progress dialog's cancel listener can stop
     * it.
     */
    TrackInfoTask loadTask;
    /**
     * Uri of a live stream whose stats are not fetched again: isNewTrackInfo returns false for it,
     * and the item is then shown without stats. Volatile, so a write from another thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up; its OK button and cancel clear it.
     * onPrepareDialog fills the views only when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    // connect Audio Service Local Binder to Activity data
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. The order matters. The controls
        // are refreshed first. The playlist is then reconciled with the service. Only after that
        // does the launching intent's track start, so it plays from the reconciled playlist.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the steps below still check the
            // result of get() for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused service already on this playlist makes the time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: this activity adopts that
                // instance only when isSameAs matches and otherwise leaves the service unchanged.
                // Only a missing or empty service playlist is replaced with this activity's
                // playlist.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSameAs(existingPlaylist)) {
                        // adopt the playlist the service is already playing
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is given the adopted instance too, so the list and the
                        // service share one Playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The track asked for by the launching intent is cleared, so the automatic play
                // happens at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. stopBlinking sets it visible
     * after stopping the timer, so the text is not left hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // periodic task to refresh current time in Player UI
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second. It reposts itself only while the service
        // reports playing, so the loop ends by itself after a pause or stop; a position of -1 is
        // shown as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles Radio103851_PlaylistManager broadcasts. LOADED and EXPANDED both take the manager's
     * current playlist, force repeat OFF and the default shuffle mode, and pass it to the service;
     * LOADED also saves it back and refreshes the controls, while EXPANDED ends the refresh
     * spinner even if no playlist came back. NOT_LOADED starts an expansion from the resource
     * arrays, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true only when the service has
                // no playlist or holds one isSameAs the current field, and it gates the direct
                // setPlaylist call below.
                boolean ok = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                final Playlist loadedPlaylist = Radio103851_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (ok) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays, which
                // also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ok = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio103851_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshAdapter();
                    if (ok) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the player controls. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so state from another playlist never
     * reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the pause button, stops blinking, resets progress to 0:00
                    // and takes the title from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // On a stop the title is cleared unless it already shows the no-track string,
                    // which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // All rows are rebound after any state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int milliseconds = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setCurrentTime(TimeFormat.format(milliseconds));
                }
                else {
                    int milliseconds = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(milliseconds));
                }
            }
            else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is replaced by
                // an empty title when the service is stopped and the current title is not the
                // no-track string; e.g. stopped while showing 'Song A', new text 'Song B' sets the
                // title to empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                else nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
            }
            else if (!"net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                String toastMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if (toastMessage != null) {
                    setTrackTitle(toastMessage);
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved track-info and menu state, then chooses where
     * the playlist comes from: an expandable playlist is loaded through the manager, any other is
     * built directly from the resource arrays. When the manager is already loading, nothing is
     * started here; only the expandable flag and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio103851_activity_title);

        // inflate audio player controls
        final ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id set in its own layout.
            playerControlsStub.setInflatedId(View.NO_ID);
            final View inflated = playerControlsStub.inflate();
            if (inflated == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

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

        // create and connect a RecyclerView for the playlist
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(Radio103851.this);
        trackList.setLayoutManager(listLayoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(Radio103851.this);
        }

        // Ends up true when the info dialog was showing or a lookup was pending; it only affects
        // the maximum playlist age passed below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_DIALOG_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            gettingTrackInfo = false;
        }

        // read notification extras if present
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch; after recreation autoPlayTrack
        // stays -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // retrieve the playlist if it hasn't already been loaded
        if (!Radio103851_PlaylistManager.isLoading(Radio103851.this)) {
            // Expandability is decided from the track-type and file arrays.
            playlistExpandable = Playlist.isExpandable(Radio103851.this, R.array.Radio103851_track_types, R.array.Radio103851_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally and 0 when the info dialog was showing or a
                // lookup was pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
            }
            else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio103851.this);
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type arrays, with automatic expand mode, the default shuffle
                // mode, repeat OFF and the class name as id; refreshAdapter then shows them at
                // once.
                expander.path = "Radio103851/radio_playlist_472735_260045_103851";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio103851_track_files,
                        R.array.Radio103851_track_titles,
                        R.array.Radio103851_track_descriptions,
                        R.array.Radio103851_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getDefaultPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start, since saved state already
            // holds it after recreation; the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio103851.this, R.array.Radio103851_track_types, R.array.Radio103851_track_files);
            }

            if (Radio103851_PlaylistManager.isExpanding(Radio103851.this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentADLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Radio103851.this, contentADLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarColors falls back to the toolbar theme's
        // text color.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected boolean isParentReachable() {
        return adHelper.isReachable(Radio103851.this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds the service and registers both receivers before refreshing the controls. Receivers are
     * registered only while their field is null, and onStop unregisters them and sets it null, so
     * each start registers exactly one of each.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Radio103851.this);

        // The bind uses the START action with player type 3; onServiceConnected finishes the setup
        // when the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, Radio103851.this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receivers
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


        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // if audio service is already playing, refresh View and show playing indicator
        refreshPlayerUi();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * On return to the activity an expandable playlist is synced with the manager's stored status:
     * EXPANDED starts a new expansion and SAVED a load with the one-day limit; any other status
     * does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103851_PlaylistManager.readStatus(Radio103851.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentADLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Radio103851.this, contentADLayout);
    }

    /**
     * Cancels a running lookup with interruption and drops the pending item and the service
     * reference before the base teardown.
     */
    @Override protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when set, so its absence on restore means no lookup was
        // in progress.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_DIALOG_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * unbinds, unregisters both receivers, stops the time updates and forgets the cached title and
     * seek views so they are looked up again.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio103851_PlaylistManager.isSavingOrExpanding(Radio103851.this)) {
            savePlaylist();
        }


        // Unbinds when bound or when a bind is still connecting. Resetting both flags makes the next
        // onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView also makes refreshPlayerUi take the title from the service again
        // on the next start.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The first fully visible row is saved on every pause so refreshAdapter can scroll back to it.
     */
    @Override protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is shown now; otherwise the item is removed and refreshItem stays null.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean onCreateHandled = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, onCreateHandled);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the base class also sees the item; ids left unhandled go to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // Share text prefers the service: its now-playing text, unless it is the no-track
            // string, plus the uri of a remote current item. Without a current track it describes
            // the playlist's current item, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                // check if media player is playing this playlist
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio103851.this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // This screen always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio103851.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The menu stop sends the service's stop action, as the stop button does.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio103851.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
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

    /**
     * Routes control taps to the service as intents, or to the local playlist when the service is
     * on another one.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first and sends its current index, or 0 with
            // no playlist, together with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio103851.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio103851.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio103851.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist; otherwise
                // they just move this playlist's current index and redraw the list.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio103851.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio103851.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio103851.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio103851.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // A null playlist counts as the default SEQUENTIAL, so the tap turns shuffle on.
                if ((playlist != null ? playlist.shuffleMode : getDefaultPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode
                // starts from OFF, so the tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Entries are added only for a valid position. The info entry needs a non-null item, while
     * share is offered either way.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions; -1 goes to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXTMENU_GROUP_SHARE: {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String shareText = buildTrackText(playlistItem);
                            // A share text equal to the listening-to string with an empty argument
                            // means the item had neither title nor uri, so the app name is used
                            // instead.
                            if (shareText.equals(getString(R.string.listening_to, ""))) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio103851.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Radio103851.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio103851.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // the track info is fetched when the loading dialog is prepared
                            pendingItem = item1;
                            // Showing the progress dialog is what starts the lookup, since
                            // onPrepareDialog reads pendingItem. Without a playlist or item
                            // nothing is shown, but the selection still counts as handled.
                            showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Selects position in this playlist, hands the playlist to the service and sends a play intent
     * for that index. Nothing is sent when the adapter has no item at position or no service is
     * set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio103851.this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null; // force refresh of title text on next update
            // If the service is not bound, the play intent is also used to bind; refreshPlayerUi
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by saveListPosition.
     */
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(Radio103851.this, this, this, playlist, R.layout.audio_list_row_radio103851));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore list scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int savedScrollPosition = settings.getInt(PROGRESS_KEY, 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(savedScrollPosition);
            }
        }

        // A pending auto-play starts only if the service is stopped, or paused on a different
        // playlist; in every other case it is dropped. E.g. service playing another playlist:
        // neither stopped nor paused, so nothing plays and autoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ok = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ok)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every case.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which can be a different
     * object, then stores its name in the audio preferences with a blocking commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service is told through its own setRepeatMode, unlike shuffle, which edits the service's
     * playlist; this playlist and the preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCE_NAME, MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio103851.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the listening-to text: the title with a parenthesised list of the non-empty album,
     * artist and year, plus the uri for a remote item. E.g. title 'Song', artist 'Band', year
     * '1999', no album, remote uri 'u' gives 'Song (Band, 1999) u'. An empty title gives just the
     * uri, and a null item gives empty text.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String credits = trackName + " (";
                    if (hasAlbum) {
                        credits += album;
                        if (hasArtist) {
                            credits += ", " + artist;
                        }
                        if (hasYear) {
                            credits += ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            credits += year;
                        }
                    }
                    else {
                        credits += artist;
                        if (hasYear) {
                            credits += ", " + year;
                        }
                    }
                    trackName = credits + ")";
                }

                if (item.isRemote()) {
                    text = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                }
                else {
                    text = trackName;
                }
            }
            else {
                // if no track name, just use the link
                final String link = item.uri;
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Caches the title view after its first lookup; onStop clears the cache. statusText is updated
     * even when the view is missing, so the text is still saved.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist. The title is taken from the service
     * only when no title view is cached; the time is shown and, while playing, the once-a-second
     * updater is restarted after removing a pending copy.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist())  {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                setCurrentTime(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Playing is forced false when the service is not on this playlist, so play shows instead of
     * pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && !isPlayingThisPlaylist()) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no service or no playlist; otherwise Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio103851_activity_title);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected boolean isDetailActivity() { return false; }

    /**
     * -1 marks a missing swatch color: the dark color is painted behind the controls only when
     * given, and the light color goes on to applyToolbarColors.
     */
    @Override protected void onToolbarSwatchReady(final int darkColor, final int lightColor) {
        if (darkColor != -1) {
            this.toolbarColor = darkColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightColor);
    }

    /**
     * Picks the color for the play, pause and stop icons and the title and time text: the given
     * color, or the toolbar theme's text color when it is -1. If that theme attribute resolves to
     * 0 as well, the previous defaultColor stays.
     */
    private void applyToolbarColors(int c) {
        if (c == -1) {
            // fall back to the text color of the toolbar theme
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
                defaultColor = c;
            }
        }
        else {
            defaultColor = c;
        }

        textColor = defaultColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), defaultColor);
        }

        ImageView playControl = (ImageView)findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView)findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = (TextView)findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(defaultColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }
        ImageView stopControl = (ImageView)findViewById(R.id.stop);
        if (stopControl != null) {
            stopControl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * playlist is neither equal to the playlist field nor isSameAs the loaded one, nothing
     * changes. Otherwise, when they are not equal, the service's current track is looked up in the
     * loaded playlist and selected there; the loaded playlist also takes the service's player
     * state.
     */
    private void applyPlaylistChange(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo((Object)playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // keep the current track selected in the loaded playlist
                    int trackNum = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current; otherwise that item is searched in the loaded
                    // playlist by item, then by uri, and a miss leaves -1, which isValidIndex
                    // rejects.
                    if (trackNum == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackNum = loadedPlaylist.indexOf(currentItem);
                            if (trackNum == -1) {
                                trackNum = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackNum = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackNum)) {
                        loadedPlaylist.setCurrentIndex(trackNum);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fills the trackInfo fields for a live stream. With real stats the title gains the current
     * song when there is one, and the shoutcast text lists status, listeners, peak, maximum and
     * bitrate on separate lines. Null or the empty stats marker gives the title alone and no
     * shoutcast text; artist, album and year are blanked in both cases.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;
        // empty() is compared by reference, so only that exact instance counts as the empty
        // marker.
        if (stats != null && stats != StreamStats.empty()) {
            final String nl = System.getProperty("line.separator");
            // E.g. item 'Radio X' with song 'Tune' gives 'Radio X', two line separators, then
            // 'Tune'.
            trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + nl + nl + stats.getSongTitle() : item.title;
            shoutcast =
                    getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + nl
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + nl
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + nl
                            + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        }
        else {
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
     * Creates each dialog once; the framework keeps it and calls onPrepareDialog before every
     * showing until removeDialog drops it.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(Radio103851.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio103851.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog mProgressDialog = new ProgressDialog(Radio103851.this);
                mProgressDialog.setMessage(getString(R.string.getting_track_info));
                mProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a recorded task and drops the pending item
                // and the dialog itself.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                return mProgressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the lookup for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    // An empty or missing title shows a placeholder string instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    label.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // line and text only for a non-empty value and is set GONE otherwise, so blank
                // values take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after this method returns with
                            // the text in place; it runs only when there is a description.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // The lookup starts here, so every showing of dialog 3 starts one for the current
            // pendingItem.
            case DIALOG_LOAD_TRACK_INFO:
                final AudioItem item = pendingItem;
                // With no pending item, Radio103851ErrorRunnable is posted instead of starting a
                // task.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio103851ErrorRunnable(this));
                    }
                    break;
                }
                // Live items get stream stats unless their uri equals lastBadHtml; then the info
                // is shown at once with the empty stats marker, which gives just the title and
                // description.
                if (item.type.isLive()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio103851StreamInfoCallback(this, item));
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    break;
                }
                pendingItem = item;
                Radio103851TrackInfoListener listener = new Radio103851TrackInfoListener(this, item);
                // Asset items are read through a file descriptor under the playlist folder, e.g.
                // folder 'a' and uri 'b.mp3' open 'a/b.mp3'; a null or empty folder opens the uri
                // as is. Other items get a stream metadata task on their uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    loadTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio103851ShowInfoRunnable(this, item));
                        }
                    }
                    break;
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                loadTask = task;
                task.execute(new String[]{item.uri});
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for stream stats results. Task and pending item are cleared at once, while the
     * dialog swap is posted to the handler so it runs on the UI thread: the progress dialog is
     * removed, the fields filled, the scroll reset to the top and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStats streamInfo) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Clears the task and pending item, as showTrackInfo does, for the track-info helpers.
     */
    void dismissTrackInfoProgress() {
        loadTask = null;
        pendingItem = null;
    }

    /**
     * Freshly fetched info starts at the top, as in showTrackInfo.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri other than lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewTrackInfo(String playlistUrl) {
        return playlistUrl != null && !playlistUrl.equals(lastBadHtml);
    }

    /**
     * Seeds the manager with a playlist built from the same path, modes and id as onCreate but
     * without the resource arrays, which go in the intent instead, and asks for a save after
     * expanding. The spinner shows until EXPANDED or ERROR_EXPANDING arrives, or until onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio103851_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio103851.this);
        expander.path = "Radio103851/radio_playlist_472735_260045_103851";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio103851_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103851_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103851_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103851_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103851_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.action.SAVE", null, Radio103851.this, Radio103851_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // transfer current playlist to the playlist manager
        Radio103851_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is handed to the manager before the SAVE intent is started.
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the stored file with the given maximum age in milliseconds.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472735.Radio103851.PlaylistManager.action.LOAD", null, Radio103851.this, Radio103851_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, with a blocking commit.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int currentPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PROGRESS_KEY, currentPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item is not ready yet, progressWhenReady stays true so onCreateOptionsMenu shows
     * the spinner later; once it is shown the flag is cleared.
     */
    private void showRefreshProgress() {
        progressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

}

/*
 * Shows a list of radio and audio items and drives a bound AudioService by sending it play, pause,
 * stop, previous and next intents, while local broadcasts from that service keep the buttons,
 * title and elapsed time up to date. The playlist either comes from resource arrays at once or
 * goes through Radio103806_PlaylistManager, which loads, expands and saves it in the background
 * and reports back by broadcast. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so most callbacks must treat
 * audioService and the cached views as possibly null. The playlist field, the pending track-info
 * item and task, and the pending permission request are the state that menus, dialogs and
 * callbacks share.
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
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so the PlaylistAdapter built with this three times sends row taps and
 * long-press menus back into onItemClick and onCreateItemContextMenu.
 */
public class Radio103806 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it with
     * the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();


    /**
     * Last text given to setTrackTitle; it is kept even when the title view is not found, saved as
     * "StatusText" and written back into the view in onCreate.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy, so almost every method
     * checks it for null before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Set and cleared by cacheConnection; nothing in this class reads it.
     */
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set before
     * bindService, so a second onStart, or playTrack, does not bind again while a connection is
     * still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flipped by the blink runnable each time it runs, so the time view alternates between visible
     * and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same Toast
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Created on the thread that builds the activity, the main thread. Background fetch results
     * are posted through it so that dialog and view work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and restored by a
     * posted scrollTo after the dialog is laid out. startTrackInfo resets it to 0 for a fresh
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and saved and restored with the instance
     * state, so the info dialog can be refilled after the activity is recreated. An empty or null
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is set before showDialog(3), cleared when
     * the fetch ends or is cancelled, and saved as "GettingTrackInfo", so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * True while dialog 2 is showing; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml treats a URI equal to this value as already seen and skips the network fetch for
     * live items. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int pendingAutoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * When true and no explicit track is pending, the first of those two paths plays track 0.
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist goes through the manager service instead of being built directly. It
     * turns on the refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity is being recreated after a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags decide which share and sound entries the options and context menus offer; the
     * ringtone entry also needs telephony.
     */
    private boolean shareVisible = true;
    private boolean shareAllowed = true;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * pendingPermissionRequest holds the request kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionType holds the playlist position passed to requestRingtonePermission. -1 in
     * either means nothing is pending; they survive the permission and settings round trips.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Non-null only while the options menu keeps the refresh item; onCreateOptionsMenu sets it and
     * showRefreshItem and hideRefreshItem swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * applies it, and it is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set true when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * applyToolbarColors replaces this starting value when a toolbar theme resolves or a body text
     * color is passed in; otherwise the starting value stays.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Looked up lazily. onStop and playTrack set it back to null, and updatePlaybackUi writes the
     * now-playing title only while it is null, which is what makes the title refresh after those
     * calls.
     */
    private TextView trackTitleView;
    /**
     * Set by cacheConnection; when it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheController pendingCacheTask;
    /**
     * Cancelled in onStop, which stops its loop at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    /**
     * -1 means not yet known; onCreate fills it with the accent color, and it is passed to
     * AppInfo.getAppName when the share text falls back to the app name.
     */
    int appColor = -1;
    /**
     * Display rotation read in onCreate, -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Each run toggles the elapsed-time view, so repeated runs by BlinkController make the time
     * blink while playback is paused. It does nothing if the time view has not been looked up yet.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    @Override
    protected String getActivityTypeForAnalytics() {
        // Type string reported for analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio103806_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again instead of trusting
     * resultCode; if granted and a request is pending, the flow goes on to the storage permission
     * step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send intents to the bound service and do nothing without it. Previous
     * and next go to the service only when it is playing this playlist; otherwise they just move
     * the local playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View w) {
        if (w == null) return;
        int id = w.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands the service this playlist before starting it. The track index extra falls
                // back to 0 without a playlist, and player type 3 matches the value this activity
                // uses with the service everywhere.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isPlaybackActive already proves audioService is non-null here, so the intent can be
            // built without another check.
            if (isPlaybackActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                // Only the highlighted row changes, but the whole adapter is told to rebind.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including one read from the service, switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or null repeat mode counts as OFF, so taps cycle OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this activity to the audio, ringtone and playlist manager
        // services; the receivers are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio103806_activity_title);
        // Swaps the player-control stub for the radio layout. NO_ID keeps whatever id the inflated
        // layout's root declares, and if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View playerControls = stub.inflate();
            if (playerControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if still null, and only a found button gets this activity
        // as click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the size of the RecyclerView itself, so it can skip re-measuring when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) appColor = AppInfo.getAccentColor(this);
        boolean gettingTrackInfo;
        // On recreation, gettingTrackInfo becomes true if the info dialog was showing or a fetch
        // item was saved. It then forces the playlist load below to use a maximum age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view straight away.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, this decides how to get a
        // playlist. When it is busy, the broadcast it sends later delivers the playlist.
        if (!Radio103806_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio103806_track_types, R.array.Radio103806_track_files);
            if (playlistExpandable) {
                // Try to load any saved playlist. If not present, we get PLAYLIST_NOT_LOADED and
                // expand the playlist.
                needRefresh = true;
                // Gives 86,400,000 ms, that is 24 × 60 × 60 × 1000 or one day, when no info dialog
                // is involved, and 0 when the info dialog was showing or a fetch was pending.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Create the playlist directly and use it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path and the expander settings match those in expandPlaylist, so both ways
                // of building the playlist give the same setup.
                expander.path = "Radio103806/radio_playlist_472735_260045_103806";
                expander = expander.fromResources(this, R.array.Radio103806_track_files, R.array.Radio103806_track_titles,
                        R.array.Radio103806_track_descriptions, R.array.Radio103806_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // The playlist is built synchronously here, so the view is filled at once and no
                // manager broadcast is needed.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes whether the playlist is expandable; after recreation
            // the value restored from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio103806_track_types, R.array.Radio103806_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio103806_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so showRefreshItem only records progressWhenReady,
                // and onCreateOptionsMenu later applies the spinner.
                showRefreshItem();
            }
        }
        // Set this to the music stream so up/down buttons adjust this rather than ringtone/notification/etc.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the text color from the toolbar theme instead of a
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
        // fetched; onPrepareDialog fills 2 and starts the fetch for 3.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one. It does nothing if no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon; when sharing is off it is
        // removed.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner asked for before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again once the base class reports the delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch so its callback does not act on the destroyed activity, and drops
        // the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that stay unconsumed are offered to the superclass afterwards.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices set the mode, yet stay unconsumed, so the superclass also gets
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.goto_current_track: {
                // Only shows a message; there is no scrolling to the current track.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case R.id.refresh: {
                // Start the expander service, asking for it to save the expanded playlist when done.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // NOTE: changes are not made to the playlist or the adapter attached to the recycler
                // view until we get the PLAYLIST_EXPANDED broadcast.
                break;
            }
            // Prefers the service's now-playing text, skipping it when it equals the no_track
            // string, and appends the URI for remote items. For title X and remote URI U this
            // gives listening_to(X) + " " + U. Without a current service track it uses the
            // playlist's current item, and with empty text it falls back to the app name.
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    // If we are streaming remotely add the URL
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackInfo.length() > 0) trackInfo += " ";
                        trackInfo += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackInfo = buildListeningText(item1);
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(actionIntent);
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        if (!consumed && super.onOptionsItemSelected(item)) {
            consumed = true;
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll row and playlist state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, so dialog 2 is refilled and dialog 3 starts a
        // fresh fetch on every display.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The title falls back to the track_has_no_title string. The artist, album, year,
                // server and description sections hide their heading, divider and text together
                // when their value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String info = trackInfoTitle;
                        if (info == null || info.length() == 0) info = getString(R.string.track_has_no_title);
                        titleText.setText(info);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored only when there is a description, because
                            // that is the part long enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the layout has been done.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
                // Live items use StreamInfoTask for server stats. Other items read metadata from a
                // bundled asset through AssetInfoTask, or from the URI through StreamMetadataTask.
                // Each task reports to a listener that ends in startTrackInfo or a related
                // runnable.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live URI equal to lastBadHtml is not fetched again; the dialog opens
                        // at once with StreamStats.empty(), which fillTrackInfo treats as having
                        // no server data.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask fetchTask = new StreamInfoTask(new Radio103806StreamInfoCallback(this, item));
                            currentTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        } else {
                            startTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Radio103806TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when it has one;
                                // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio103806ShowInfoRunnable(this, item));
                                }
                                break;
                            }
                        } else {
                            StreamMetadataTask httpTask = new StreamMetadataTask(listener);
                            currentTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Posts an error runnable when the dialog is shown with no pending item, for
                    // example after that item was cleared.
                    handler.post(new Radio103806ErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request ids passed to requestPermissions by
        // requestRingtonePermission, and each maps to its RingtoneManager type. On grant, the
        // stored playlist position is used. The pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed on restart. EXPANDED status expands again,
        // and SAVED reloads with a one-day limit; 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits
        // in an int before the widening to long.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103806_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match the ones onCreate reads, including "LastBad7Html" and
        // "GettingTrackInfo". The dialog scroll is captured only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again on each start, so a preference change made elsewhere takes
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. serviceBinding stops a
        // second bind before onServiceConnected has run.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, and onStop unregisters and nulls
        // it, so one start/stop pair gives one registration.
        if (audioServiceReceiver == null) {
            // Register broadcast handler for audio state update broadcasts which will come as we play/pause/stop
            // and other actions are taken by the user (or externally) affecting audio playback or service state.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Returns at once if the service has not connected yet; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it, so a save does
        // not overlap one already under way.
        if (playlistExpandable && !Radio103806_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind is still pending, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the one-second progress updates posted on the time view.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        // Clears cached views so they are looked up again after restart, and so updatePlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no toolbar swatch color; the controls background is kept, but text colors are
        // still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int playlistPosition) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (playlistPosition < 0) return;
        playTrack(playlistPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int playlistPosition) {
        if (playlist == null || !playlist.isValidIndex(playlistPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(playlistPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, playlistPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs telephony as well as the flag; the other sound entries depend only on
        // their flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, playlistPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, playlistPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, playlistPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 is not a position
        // and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch
                // for pendingItem.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLive();
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                // Ringtone, notification and alarm follow the same path: without permission to
                // write system settings the user is sent to the settings screen first, otherwise
                // the storage permission step runs. Each case returns true even when its flag is
                // off.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent actionIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String trackInfo = buildListeningText(playlistItem);
                            // buildListeningText gives listening_to("") when the item has neither
                            // title nor URI; in that case the app name is shared instead.
                            if (trackInfo.equals(getString(R.string.listening_to, ""))) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            int errorId = R.string.error_could_not_get_selected_item;
                            Toast errorToast = Toast.makeText(this, errorId, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    } else {
                        int errorId = R.string.error_no_playlist;
                        Toast errorToast = Toast.makeText(this, errorId, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                return true;
            // Downloads the item and plays it afterwards. The play intent, with index, player
            // type, playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist, is wrapped in a PendingIntent and handed to the cache service to fire once
            // the download ends.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                        // The play intent is handed to the cache service, which starts playback once the
                        // download completes.
                        int playId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX", Radio103806_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio103806_PlaylistManager.createLoadIntent(this, "Radio103806_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playId, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // The bound cache service queues the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playlistItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", playlistItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                // Same as group 11 but without autoplay; live and non-downloadable items are
                // skipped.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playlistItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", playlistItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing; other rows are ignored. Auto-play is
                // switched off first.
                if (audioService != null && playlist != null) {
                    boolean enabled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (enabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean enabled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (enabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            case 18:
                // For the service's current track, playback is reset and the cached progress set
                // to 0. For any other row, only the cached progress is zeroed, and only with a
                // bound cache service. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean resetPosition = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (resetPosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        resetPosition = true;
                    }
                    if (resetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service, or by starting it with a
                            // DELETE intent.
                            audioCacheService.removeCachedFile(playlistItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", playlistItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, so title T, artist A and
     * year Y give "T (A, Y)", and title T alone gives "T". Remote items add a space and the URI.
     * Without a title only the URI is used, and a null item or missing URI leaves it empty. The
     * result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String metaInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    metaInfo = title + " (";
                    if (hasArtist) {
                        metaInfo += artist;
                        if (hasAlbum) {
                            metaInfo += ", " + album;
                        }
                        if (hasYear) {
                            metaInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaInfo += album;
                        if (hasYear) {
                            metaInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        metaInfo += year;
                    }
                    metaInfo += ")";
                } else {
                    metaInfo = title;
                }
                if (item.isRemote()) {
                    if (metaInfo.length() > 0) {
                        metaInfo += " ";
                    }
                    metaInfo += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    metaInfo = item.uri;
                }
            }
        }
        metaInfo = getString(R.string.listening_to, metaInfo);
        return metaInfo;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Devices with no TelephonyManager count as having telephony; otherwise the phone type
        // must not be PHONE_TYPE_NONE.
        boolean ok = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            ok = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return ok;
    }

    private void applyToolbarColors(int bodyTextColor) {
        // -1 means no swatch text color, so it is read from the toolbar theme. If that theme
        // attribute does not resolve, primaryColor keeps its previous value.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryColor = bodyTextColor;
            }
        } else {
            primaryColor = bodyTextColor;
        }
        secondaryColor = primaryColor;
        // The secondary color is the theme's tint derived from the primary color.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }
        // Each control is tinted only if present. SRC_IN keeps each icon's shape and paints it in
        // the primary color.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tvTrack = (TextView) findViewById(R.id.track_title);
        if (tvTrack != null) tvTrack.setTextColor(primaryColor);
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) tvTime.setTextColor(primaryColor);
        ImageView ivStop = (ImageView) findViewById(R.id.stop);
        if (ivStop != null) ivStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the ringtone service to set the playlist item at the given position as a ringtone,
     * notification sound or alarm sound.
     */
    private void setRingtone(int playlistPosition, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast, and only
        // an item that passes all of them goes to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(playlistPosition) ? playlist.getItem(playlistPosition) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds work without telephony; only the ringtone
                        // type needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
                            // The service gets the playlist folder along with the item.
                            serviceIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void requestRingtonePermission(int requestId, int playlistPosition) {
        // Stores the request first, because the rationale dialog and onRequestPermissionsResult
        // both read it later.
        pendingPermissionRequest = requestId;
        pendingPermissionType = playlistPosition;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int check = ContextCompat.checkSelfPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the request runs only after the user presses OK,
            // and it uses the stored request id as its code. Any other answer or cancelling drops
            // the pending request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio103806.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);
            }
            // Result code callback happens later, after the user has responded.
            return;
        }
        // With the storage permission already granted, request ids 1, 2 and 3 go straight to
        // setRingtone as ringtone, notification and alarm, and the pending state is cleared.
        switch (requestId) {
            case 1:
                setRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }


    private void requestWriteSettingsPermission(int requestId, int playlistPosition) {
        // Kept so onActivityResult can go on with the same request after the settings screen
        // returns.
        pendingPermissionRequest = requestId;
        pendingPermissionType = playlistPosition;
        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system "modify system settings" page for this package with
                            // request code 50, which onActivityResult handles.
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
        // Result code callback happens later, after the user has responded.
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a
        // back-press cancel goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String ringtoneTypeName(int ringtoneType) {
        int whatId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                whatId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                whatId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                whatId = R.string.ringtone;
                break;
            // Any value other than the three RingtoneManager types throws; every caller here
            // passes one of those constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(whatId);
    }

    /**
     * Called when a fetch ends, or at once for a known live URI. The fetch state is cleared right
     * away, and the dialog swap is posted to the main-thread handler: the progress dialog is
     * removed, the info filled, the scroll reset to the top and dialog 2 shown.
     */
    void startTrackInfo(final AudioItem item, final StreamStats result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStats result) {
        String shoutcastInfo;
        // Both null and StreamStats.empty() mean no server data. In that case only the item
        // title is shown, and the server section is left empty so it is hidden.
        if (result != null && result != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty server song title is added after a blank line, so item title "Station"
            // with song "Song" gives "Station", two line separators, then "Song".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            // A non-zero status reads as online and 0 as offline, followed by lines for current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream info has no artist, album or year, so these are set to empty and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Moves the service onto a newly loaded playlist. If the service already has a playlist that
     * differs from the current one and has a different identity from the new one, the method
     * returns without changing the service. Otherwise it keeps the current track and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. If not, the current item is looked up in the new playlist,
                    // first as an item and then by URI, with -1 when nothing matches. An invalid
                    // index leaves the new playlist's index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and the file present at the
     * path the service returns.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Parks a newly built playlist in the manager's shared slot, then starts the EXPAND action
     * with the resource arrays, the file name and a request to save afterwards. The result comes
     * back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING status, and the spinner shown
     * here is hidden in either case.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio103806_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103806/radio_playlist_472735_260045_103806";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio103806_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103806_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103806_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103806_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103806_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103806_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103806));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Restores the top row saved under "listIndex" by savePlaybackState, or 0 if none was
        // saved.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending track, or else track 0 when autoPlayPending is set, is played only if the
        // service is stopped, or paused on a different playlist. Either flag is cleared even when
        // nothing was played, so a paused session on this playlist is not taken over.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by name, separate from the activity-private
        // getPreferences file that holds the scroll row.
        return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Uses the activity's playlist mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, plus the player
            // state and current index when a playlist exists. commit writes synchronously before
            // the activity moves on.
            int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstRow == RecyclerView.NO_POSITION) firstRow = 0;
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstRow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshItem() {
        // If the menu item does not exist yet, the request is remembered in progressWhenReady for
        // onCreateOptionsMenu; otherwise that flag is cleared.
        boolean holdProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            holdProgress = true;
        }
        progressWhenReady = holdProgress;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            // The view is made visible after stopping, so blinking never leaves the time hidden.
            // Nothing happens if the time view has not been looked up.
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks up the seek bar lazily, zeroes it and resets the time text.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist; in any
        // other case the play button shows.
        boolean activePlayback = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String htmlText) {
        // A null URI is never counted as new.
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    private boolean isPlaybackActive() {
        // Means the bound service holds this activity's playlist, not that audio is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.LOAD", null, this, Radio103806_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103806_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, and stores its name under "PLAYLIST_MODE". A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes through the service setter and onto the local playlist, and is stored under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the title view cannot be found, so it is still saved with
        // the instance state.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist. A position of -1 shows 0:00.
        if (audioService == null || !isPlaybackActive()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position2 = audioService.getPosition();
            if (position2 != -1) {
                setCurrentTimeText(TimeFormat.format(position2));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing before posting keeps only one one-second update chain running.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // Passes the playlist through the manager's shared slot, then asks it to save to the same
        // file used for loading.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.action.SAVE", null, this, Radio103806_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103806_playlist.json");
        Radio103806_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * On connect the service is taken from the binder's reference. A service playlist with the
     * same identity replaces the local one, so activity and service share one object; an empty
     * service gets this playlist. Pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                // A service that is already paused on this playlist makes the time blink at once.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with a different identity is left alone, and only the pending
                // auto-play below can change it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache data file and asks the service to load this activity's
     * cache file. On disconnect, the bound flag and the pending cache controller are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio103806_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Updates the seek bar and time once and reposts itself every 1000 ms while the service is
     * playing. It uses the seek bar when present and the time view otherwise, so onStop's
     * removeCallbacks on the time view matches only the second way.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep running
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep running
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered for the ringtone service's success and error broadcasts in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so events
     * from another playlist do not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlayerState constant. valueOf throws on
                // a missing or unknown name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Reset to zero.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0; the seek bar is updated only if it has
                    // been looked up.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While stopped, any other text is
                // replaced by an empty title unless the current title is no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                // Service error messages take the place of the track title; a broadcast without a
                // message changes nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // replaceExisting is worked out before the playlist field is replaced, so it compares
            // the service with the old playlist. The new playlist gets repeat OFF and keeps the
            // shuffle mode read before the swap. It is then synced, shown, saved back and handed
            // to the service.
            if ("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replaceExisting = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistShuffleMode();
                Playlist p = Radio103806_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (replaceExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service already paused on the new playlist resumes the blinking time
                    // display.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create it and pass that to the service.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving or refreshing the controls. The
                // spinner is hidden even if the manager had no playlist to give.
                boolean replaceExisting = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistShuffleMode();
                Playlist p = Radio103806_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't care
            } else if ("net.mivorio.dev260045.app472735.Radio103806.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // an expanding error needs the spinner hidden, and save and load errors are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    private void playTrack(int index) {
        // Moves the playlist cursor first. Playback needs a row item from the adapter and a
        // connected service; with either missing only the cursor moves.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updatePlaybackUi write the new now-playing
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // If the service is not bound yet, the same play intent is used for binding;
                // onServiceConnected then refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read every bit of
         * state through it.
         */
        Radio103806 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With a connected service, each entry's cache flag is checked against the file on
                // disk, queued downloads are started, and play states follow the service. Without
                // a service, only the cached flags are reconciled. The loop checks isCancelled at
                // each step.
                boolean storageAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, current comes from
                    // AudioItem.empty(); isCurrent only matters below together with isActive, so
                    // nothing is marked as playing.
                    AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isCurrent = entry.isSameAs(current);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or whose storage is
                                // unavailable, is cleared. An unflagged DOWNLOADED entry gets the
                                // flag if its file exists, or drops back to NONE if not. Both
                                // count as a change.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state read before the updates above. A QUEUED entry
                                // starts downloading when allowed, without counting as a change;
                                // PLAYING or STREAMING on a row that is not the active current
                                // track becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.type.isLive()) {
                                        activity.audioCacheService.downloadFile(entry.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // In the branch without a service, a flagged entry whose
                                        // file is present, or an unflagged entry not DOWNLOADED,
                                        // is skipped and not counted as changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

/*
 * Runs a radio playlist screen: it obtains a Playlist, lists it through PlaylistAdapter and steers
 * playback with action intents to AudioService, which it binds in onStart and unbinds in onStop.
 * Radio103862_PlaylistManager loads, expands and saves an expandable playlist, swapping the
 * Playlist through its static slot and replying with broadcasts to PlaylistManagerReceiver; any
 * other playlist is built at once from resource arrays. AudioServiceReceiver, which acts only
 * while the service holds this playlist, and a one-second progressRunnable keep the title, time
 * and buttons in step. A context-menu request shows dialog 3, whose preparation starts a lookup,
 * and dialog 2 shows the resulting trackInfo fields.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 Activity for playing Radio stations.
 */
public class Radio103862 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    // Toolbar background color
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo only while it is -1, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    // Service
    private AudioService audioService;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * only when it is null, and onStop unregisters and nulls it, so repeated starts never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, before onStart registers the receivers through it; both receivers hear only
     * broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    // Track info stuff
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it only
     * while dialog 2 is showing, and onPrepareDialog reapplies it after setting the description.
     * loadTrackInfo and refreshTrackInfoView reset it to 0, so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. For artist, album, year, shoutcast and description, onPrepareDialog
     * hides the heading, divider line and text whenever the value is null or empty; an empty title
     * is replaced by the no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null marks an open request. It is saved in the
     * Bundle, and on restore it makes onCreate treat track info as showing. onPrepareDialog reads
     * it to choose which lookup to start.
     */
    AudioItem pendingItem;
    /**
     * Task for the open request, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it with interruption.
     */
    TrackInfoTask runningTask;
    /**
     * A uri for which isNewTrackHtml returns false. A live item with this uri goes straight to
     * loadTrackInfo with empty stats instead of starting a StreamInfoTask. volatile makes each
     * read see the latest write from any thread, and the value is kept in the Bundle under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track resources need expanding. The playlist then
     * comes from the PlaylistManager, is saved in onStop while the manager is idle, and is
     * reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes the
     * item and drops refreshMenuItem.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should show track info. loadTrackInfo sets it, the dialog's OK button
     * and cancel clear it, and onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and plays. onServiceConnected may replace it with the service's
     * own instance when both are the same playlist, and the PlaylistManager broadcasts replace it
     * with the loaded or expanded one.
     */
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Cached view lookups. trackTitleView is set to null after playTrack and in onStop, so the
     * next syncUiWithService rewrites the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast is created lazily and reused, so each new mode message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyToolbarTheme overwrites it from the swatch or the
     * toolbar theme, and this initial value stays when neither supplies a colour.
     */
    private int textColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set and
     * then clears both, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Phase of the pause blink: each tick shows the timer if true, hides it if false, then flips
     * it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; loadTrackInfo
     * and the dialog-3 paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is reset to -1 after one use in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
            return;
        playTrack(position);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio103862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers both receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio103862_activity_title);

        // Swaps the music_controls stub for the radio controls. With NO_ID as the inflated id, the
        // inflated layout keeps its own root id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is not yet cached, then wired to onClick, which
        // routes by view id.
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

        // Recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a recreated instance starts at -1 again and fetches the
        // colour anew.
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Pull saved states
        boolean showTrackInfo = false;
        // Restores, key for key, the state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showTrackInfo also becomes true when a request was still open, even if no dialog was
            // showing; either way the playlist load below then uses a maximum age of 0.
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes to the title view right away, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Did we get explicit parameters?
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Playlist
        // While the playlist manager is busy, no new load or expansion starts. The finished
        // broadcast delivers the playlist.
        boolean expanding = Radio103862_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is idle, an expandable playlist is requested through loadPlaylist and
        // shown when PLAYLIST_LOADED arrives. Any other playlist is built here from the resource
        // arrays and shown at once.
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio103862_track_types, R.array.Radio103862_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1 day (24 hours) if track info is not showing, 0 if track info is showing
                long maxLoadAgeMillis = (showingTrackInfo || showTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxLoadAgeMillis);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, with sequential order and repeat off; refreshList then attaches the
                // adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio103862/radio_playlist_472735_260045_103862";
                expander = expander.fromResources(this,
                        R.array.Radio103862_track_files,
                        R.array.Radio103862_track_titles,
                        R.array.Radio103862_track_descriptions,
                        R.array.Radio103862_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio103862_track_types, R.array.Radio103862_track_files);
                refreshNeeded = playlistExpandable;
            }
            // During an expansion the refresh spinner is shown now, or flagged for
            // onCreateOptionsMenu when there is no menu item yet.
            if (Radio103862_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Theming
        applyToolbarTheme(-1);
    }

    /**
     * Ends the open request, then posts UI work to the handler: it closes dialog 3, fills the
     * trackInfo fields from the item and the stream stats, and shows dialog 2. With stats, the
     * title gains the stream's song title after a blank line, and the shoutcast text lists status,
     * listeners, peak, maximum and bitrate one per line. Null stats, or the StreamStats.empty()
     * instance, give the bare item title and no shoutcast text.
     */
    void loadTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        // Clearing these first makes a later cancel of dialog 3 do nothing, and keeps
        // onSaveInstanceState from storing a finished request.
        runningTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // != compares references, so only the very object returned by
                    // StreamStats.empty() counts as empty here.
                    if ((null != streamStats) && (streamStats != StreamStats.empty())) {
                        String separator = System.getProperty("line.separator");
                        // For example, item title "Radio X" and song title "Song" give "Radio X",
                        // two line separators, then "Song"; an empty song title leaves just "Radio
                        // X".
                        trackInfoTitle = (streamStats.getSongTitle().length() > 0 ? (audioItem.title + separator + separator + streamStats.getSongTitle()) : audioItem.title);
                        // A nonzero status selects the online string and zero selects the offline
                        // one; each following line formats one statistic with its string resource.
                        shoutcastInfo = getString((0 != streamStats.status) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                streamStats.currentListeners, streamStats.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                streamStats.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                streamStats.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                streamStats.bitrate);
                    } else {
                        trackInfoTitle = (audioItem.title);
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream stats carry no artist, album or year, so dialog 2 hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = (audioItem.description);
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The track-info helpers call this when their result arrives: the request is finished, so
     * neither the cancel listener nor onSaveInstanceState sees it as pending.
     */
    void cancelTrackInfoLoad() {
        runningTask = null;
        pendingItem = null;
    }

    /**
     * The track-info helpers call this once the fields are set: a new dialog opens at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the service holds this
     * playlist. In every other case play shows and pause hides, so playback of a different
     * playlist leaves these controls idle.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playbackActive = false;
        if (playing && isPlaybackActive())
            playbackActive = true;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null path and for the uri recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewTrackHtml(String path) {
        return ((null != path) && !path.equals(lastBadHtml));
    }

    /**
     * Selects the index in the playlist. When the adapter has an item there and the service is
     * bound, it hands the playlist to the service and starts playback with the index in
     * TRACK_INDEX. Without a service or item, only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        if (recyclerView.getAdapter() != null) {
            item = (AudioItem)((PlaylistAdapter) recyclerView.getAdapter()).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 3 matches the value used by onClick, onStart and the playlist
                // receivers.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null; // force refresh next time
                // If the service is not yet bound, it is bound with the same play intent, and
                // onServiceConnected then updates the UI; a bound service just has the UI
                // resynced.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    syncUiWithService();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, then stores its name under
     * REPEAT_MODE in the preferences from getPrefs. The toast shows only for a non-empty message;
     * the menu callers pass null to skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on disk when the method returns.
                editor.commit();
            }
        }

        if ((null != toastMsg) && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showToast(String toastMsg) {
        if ((null != toastMsg) && (toastMsg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be a
     * separate object, then stores its name under PLAYLIST_MODE; the menu callers pass null to
     * skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != toastMsg) && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Every playlist built or loaded by this activity starts in sequential order.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Routes control clicks by view id. Play, pause and stop need a bound service. Previous and
     * next go to the service only while it holds this playlist; otherwise they just move the local
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        int id = v.getId();
        // Plays the playlist's current index, or 0 without a playlist, with player type 3 in the
        // extras.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Start the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                startService(intent);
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
            // isPlaybackActive also guarantees that audioService is non-null before its action is
            // read.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without service playback, only the selection moves, and the list is redrawn to
                // show it.
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A missing playlist counts as the default sequential mode, so the first tap turns
            // shuffle on.
            Playlist.ShuffleMode currentMode = (playlist != null) ? playlist.shuffleMode : getDefaultPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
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

    /**
     * Menu items use the group ids handled in onContextItemSelected and the position as item id. A
     * row without an item still gets the share entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No entries at all are added for an invalid index or a missing playlist.
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem p = playlist.getItem(position);
            if (p != null) {
                menu.setHeaderTitle(p.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        // An item id of -1 is not a playlist row from this menu, so the superclass handles it.
        if (playlistIndex == -1)
            return super.onContextItemSelected(item);
        AudioItem audioItem = null;

        switch (item.getGroupId()) {

            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the lookup; with it null, onPrepareDialog posts the error runnable instead.
            case 6: // track info
                if (null != playlist) {
                    audioItem = playlist.getItem(playlistIndex);
                    if (null != audioItem) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
        }

        // Share requires an item but does not depend on the service.
        switch (item.getGroupId()) {
            case 4:
                Intent intent = null;
                if (null != playlist) {
                    audioItem = playlist.getItem(playlistIndex);
                    if (null != audioItem) {
                        String s = buildNowPlayingText(audioItem);
                        // If the text equals the template with an empty argument, the item had
                        // neither title nor uri, so the app name is shared instead.
                        if (s.equals(getString(R.string.listening_to, ""))) {
                            s = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, s);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (null != intent) {
                    startActivity(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Requests an expansion from the PlaylistManager service. A fresh playlist with default modes
     * goes into the manager's static slot, while the extras carry the resource ids of the four
     * arrays, the file name and a request to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio103862_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103862/radio_playlist_472735_260045_103862";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The playlist is handed over through the PlaylistManager, not the intent.
        Radio103862_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio103862_track_files);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio103862_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio103862_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio103862_track_types);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103862_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh spinner, or defers it until the menu item exists; PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status hides it.
        updateRefreshMenu();
    }

    /**
     * Binds the audio service with a START intent unless a bind is live or pending, registers both
     * receivers, then syncs the UI with any service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // While the service is still unbound this returns at once; onServiceConnected syncs again
        // later.
        syncUiWithService();
    }

    /**
     * Does nothing unless the service holds this playlist. The title is rewritten only when
     * trackTitleView is null, and a position of -1 shows "0:00". While the service is playing, the
     * one-second progress loop is restarted.
     */
    private void syncUiWithService() {
        if ((audioService == null) || (!isPlaybackActive()))
            return;
        if (audioService.hasCurrentTrack()) {

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing the callback first keeps exactly one progress loop running, however
                // often this is called.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks the view up lazily; nothing happens if the layout has no time view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when no title view exists, so the text survives in the Bundle.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * For an expandable playlist, refreshes the ad and resumes from the manager's status. EXPANDED
     * starts a new expansion, SAVED reloads the file if it is at most one day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103862_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 day in milliseconds
                long maxLoadAgeMillis = 86400000;
                loadPlaylist(maxLoadAgeMillis);
            }
        }
    }

    /**
     * Puts this playlist in the manager's static slot and asks the manager to save it to the
     * playlist file; the playlist travels through the slot, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.action.SAVE", null, this,
                Radio103862_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103862_playlist.json");
        Radio103862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text colour is applied either
     * way, with -1 meaning the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchBodyTextColor);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * unbinds the service, unregisters both receivers, stops the progress loop, and drops cached
     * views so they are looked up again after a restart. hideRefreshProgress also clears any
     * deferred spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio103862_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * Writes each field that onCreate restores; pendingItem is stored only while a request is
     * open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // nothing is written, and a restore falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 asks for the toolbar theme's text colour; if no theme is found, the previous textColor
     * stays. The colour tints play, pause and stop with SRC_IN, and colours the title and timer
     * texts.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                // get body text color from toolbar theme
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTrack = (TextView) findViewById(R.id.track_title);
        if (tvTrack != null) {
            tvTrack.setTextColor(textColor);
        }
        TextView tvTimer = (TextView) findViewById(R.id.time_current);
        if (tvTimer != null) {
            tvTimer.setTextColor(textColor);
        }
        ImageView ivStop = (ImageView) findViewById(R.id.stop);
        if (ivStop != null) {
            ivStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it accepts.
     * PLAYLIST_LOADED delivers the result, and PLAYLIST_NOT_LOADED triggers an expansion.
     */
    private void loadPlaylist(long maxLoadAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.action.LOAD", null, this,
                Radio103862_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103862_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text for one item: the title, followed in parentheses by whichever of
     * artist, album and year are non-empty, then the uri for a remote item. For example, title
     * "Jazz", artist "A", no album and year "1999" give "Jazz (A, 1999)". An item without a title
     * falls back to its uri. A null item, or one with neither title nor uri, yields the
     * listening_to template with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingFormat = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && title.length() > 0) {
                String artist = null, album = null, year = null;
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String parens = title + " (";
                    if (hasArtist) {
                        parens += artist;
                        if (hasAlbum)
                            parens += ", " + album;
                        if (hasYear)
                            parens += ", " + year;
                    } else if (hasAlbum) {
                        parens += album;
                        if (hasYear)
                            parens += ", " + year;
                    } else if (hasYear) {
                        parens += year;
                    }
                    parens += ")";
                    title = parens;
                }
                // For a remote item the uri is appended after a space, so the shared text includes
                // it.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingFormat = title;
            } else {
                title = audioItem.uri;
                if ((title != null) && title.length() > 0) {
                    nowPlayingFormat = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingFormat);
    }

    /**
     * The share item is always shown in the action bar. The refresh item stays only when
     * refreshNeeded is set, and a spinner deferred by updateRefreshMenu is applied as soon as the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (null != shareItem) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for items handled here, otherwise the superclass's answer. The shuffle items
     * leave handled false, so after changing the mode they still reach the superclass. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // Prefers the service's now-playing text unless it is the no_track string, and adds
            // the uri of a remote current item. Without a service track, it describes the
            // playlist's current item. Empty text falls back to the app name.
            case R.id.share:
                String nowPlayingFormat = "";
                if ((null != audioService) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingFormat = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingFormat.length() > 0) {
                            nowPlayingFormat += " ";
                        }
                        nowPlayingFormat += audioItem.uri;
                    }
                } else if (null != playlist) {
                    int playingIdx = playlist.getCurrentIndex();
                    if (playingIdx != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingFormat = buildNowPlayingText(audioItem);
                    }
                }
                if (0 == nowPlayingFormat.length()) {
                    nowPlayingFormat = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingFormat);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its children; its OK button and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only an open request is cancelled; removing the dialog makes the next
                        // showDialog(3) build a fresh one.
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on each showDialog. Dialog 2 therefore shows the current trackInfo fields every time,
     * and dialog 3 starts a new lookup for pendingItem each time it opens.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections below follows one rule: when the value is non-empty,
                // the section is visible with its text; otherwise its heading, line and text are
                // gone.
                if (showingTrackInfo && (null != trackInfoView)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is read when the post runs.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            case 3:
                // Lookup choice: a live item with a new uri gets a StreamInfoTask, and a live item
                // whose uri is lastBadHtml goes straight to loadTrackInfo with empty stats. An
                // asset is opened and read by an AssetInfoTask, and any other item's uri goes to a
                // StreamMetadataTask.
                final AudioItem item = pendingItem;
                if (null != item) {
                    if (item.type.isLive()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            Radio103862StreamInfoCallback trackInfoListener = new Radio103862StreamInfoCallback(this, item);
                            StreamInfoTask infoTask = new StreamInfoTask(trackInfoListener);
                            runningTask = infoTask;
                            String[] array = new String[1];
                            array[0] = item.uri;
                            infoTask.execute(array);
                        } else {
                            loadTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        final Radio103862TrackInfoListener trackInfoListener = new Radio103862TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(trackInfoListener);
                            runningTask = infoTask;
                            try {
                                String pathname = item.uri;
                                // The asset path gets the playlist folder as a prefix when the
                                // folder is not empty. For example, folder "radio" and uri "a.mp3"
                                // give "radio/a.mp3". Without a playlist no prefix is added.
                                String pathRoot = (playlist != null) ? playlist.folder : null;
                                if ((pathRoot != null) && !"".equals(pathRoot)) {
                                    pathname = pathRoot + "/" + pathname;
                                }
                                // openFd throws an IOException, for example for a missing asset;
                                // the catch then ends the request and posts
                                // Radio103862ShowInfoRunnable with the item.
                                AssetFileDescriptor fd = this.getAssets().openFd(pathname);
                                AssetFileDescriptor[] array = new AssetFileDescriptor[1];
                                array[0] = fd;
                                infoTask.execute(array);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing the request before posting keeps the cancel listener
                                // and onSaveInstanceState from treating it as open.
                                runningTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Radio103862ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(trackInfoListener);
                            runningTask = metadataTask;
                            String[] array = new String[1];
                            array[0] = item.uri;
                            metadataTask.execute(array);
                        }
                    }
                } else {
                    // With no item to look up, the error runnable is posted.
                    if (null != handler) {
                        handler.post(new Radio103862ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private void updateRefreshMenu() {
        // Start the refresh progress now, or once the menu item exists
        if (null != refreshMenuItem) {
            // The progress layout replaces the item's icon until hideRefreshProgress removes the
            // action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Removing the action view brings the refresh icon back, and clearing progressActive drops any
     * spinner still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Cancels any open lookup and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (null != runningTask) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shared preferences file for the repeat and shuffle modes. It is separate from
     * getPreferences, which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "net.mivorio.dev260045.app472735.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
     * this one; the service receiver and the UI sync are gated on it.
     */
    private boolean isPlaybackActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; refreshList scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands an updated playlist to the service while keeping the service's current track selected
     * in it. If the service holds a different playlist (not isSameAs), nothing changes. Otherwise
     * the playing index is reused while it still names the service's current item; if not, that
     * item is searched in the updated playlist by identity and then by uri. Both callers pass the
     * playlist field itself, so the isEqualTo test compares the service's playlist with the new
     * one.
     */
    private void syncServicePlaylist(Playlist updated) {
        if ((audioService != null) && (updated != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(updated)) {
                        return;
                    }
                    // Keep the service's current track selected in the updated playlist.
                    int playingIdx = currentPlaylist.getCurrentIndex();
                    // Example: the service plays item X at index 4. If index 4 of its old playlist
                    // is still X, index 4 is kept. Otherwise updated.indexOf(X), say 6, is used,
                    // or the index of X's uri; an index outside the playlist leaves the selection
                    // as it was.
                    if ((playingIdx == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(playingIdx), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playingIdx = updated.indexOf(current);
                            if (playingIdx == -1) {
                                playingIdx = updated.indexOfUri(current.uri);
                            }
                        } else {
                            playingIdx = -1;
                        }
                    }
                    if (updated.isValidIndex(playingIdx))
                        updated.setCurrentIndex(playingIdx);
                }
                // The updated playlist adopts the service's player state, so this screen reflects
                // what is already playing.
                updated.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then simply receives the
            // updated one.
            audioService.setPlaylist(updated);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the PlaylistManager's results for this screen's playlist: loaded, not loaded,
     * expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service takes the new playlist when
                // it had none or held the old one.
                boolean attach = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist updated = Radio103862_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    // The loaded playlist replaces the current one with repeat OFF and the default
                    // shuffle mode.
                    playlist = updated;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                } else {
                    // An empty manager slot leaves everything unchanged.
                    return;
                }
                syncServicePlaylist(playlist);
                refreshList();
                // The loaded playlist is written back through the manager right away.
                savePlaylist();
                if (attach) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                syncUiWithService();

                // A paused service keeps the timer blinking after the reload.
                if ((audioService != null) && isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunnableHolder != null) {
                            blinkRunnableHolder.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attach = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist updated = Radio103862_PlaylistManager.getCurrentPlaylist();
                // No save is requested here, because the expansion intent already asked the
                // manager to save afterwards.
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshProgress();
            } else if (!"net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches the status switch; PLAYLIST_SAVED and any other action have
                // no effect.
                String s = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    // Only an expansion error removes the spinner; saving and loading errors
                    // change nothing here.
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist, or arriving with no service bound, are ignored.
            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {

                    // Paused: idle buttons and a blinking timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnableHolder != null) {
                            blinkRunnableHolder.start();
                        }
                        break;

                    // Preparing: the new title shows at once, the pause button replaces play, and
                    // the timer stops blinking and resets to 0:00.
                    case Preparing: {
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunnableHolder != null && currentTimeView != null) {
                            blinkRunnableHolder.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        syncUiWithService();
                        updatePlayPauseButtons(true);
                        if (blinkRunnableHolder != null && currentTimeView != null) {
                            blinkRunnableHolder.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Stopped: this is the only place progressBar is looked up, so after each
                    // onStop it stays null until a stop arrives.
                    case Stopped: {
                        if (null == progressBar) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnableHolder != null && currentTimeView != null) {
                            blinkRunnableHolder.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already reads the no_track string, which
                        // stays as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                    }

                }
                // Every state change redraws the rows so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the SEEK_POSITION extra (0 when absent) as elapsed time;
                // the seek bar moves too when it exists.
                int seekPos;
                if (progressBar != null) {
                    seekPos = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string. While the service is stopped,
                // non-empty text is replaced by an empty title, unless the current title is null
                // or already the no_track string, in which case the new text shows.
                if ((null == s) || (0 == s.length())) {
                    s = (getString(R.string.no_track));
                } else if ((null != audioService)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title; TRACK_CHANGED, in the branch
                // above, has no effect.
                String s = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Each run shows the service's position, or "0:00" for -1, and reschedules itself one second
     * later while the service is playing, posting through progressBar or, without one,
     * currentTimeView. It stops by itself once playback pauses or stops, and syncUiWithService
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (progressBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkRunnableHolder = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Callers that stop the blink set the timer visible again,
            // since a stop can land on the hidden phase.
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Connection used for every bind and unbind of the audio service in this activity.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // Marks the bind complete, then syncs the UI and restarts the blink when the service
            // is paused on this playlist.
            serviceBound = true;
            syncUiWithService();
            if ((null != audioService) && isPlaybackActive() &&
                (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkRunnableHolder != null) {
                    blinkRunnableHolder.start();
                }
            }

            // A service with a non-empty playlist keeps it; when that is the same playlist, this
            // screen switches to the service's instance so both share one selection and state. A
            // service with no playlist, or an empty one, receives this one.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // Use the service's instance when it holds the same playlist.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            ((PlaylistAdapter)adapter).setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launching intent is cleared after one use,
                // so later reconnects never replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last value, and onStop still
            // unbinds because serviceBinding stays set.
            serviceBound = false;
        }
    };

    /**
     * Attaches a PlaylistAdapter on first use, or gives the existing one the current playlist. It
     * then scrolls to the row saved by savePlaybackState and handles a pending auto-play track.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103862));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        //
        // Restore state
        //

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        // Handle play status after refreshing playlist
        if (playlist != null) {
            // Auto-play starts when the service is stopped, or paused on a different playlist; a
            // service paused on this playlist is left alone. The index is consumed either way.
            // Without a service, the index waits for onServiceConnected.
            if ((audioService != null) && (autoPlayTrack >= 0)) {
                boolean auto = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !auto)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
        }
    }

}

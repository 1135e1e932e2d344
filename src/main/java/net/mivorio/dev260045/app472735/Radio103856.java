/*
 * Runs a radio playlist screen whose play, pause and stop controls drive a bound AudioService
 * through intents and follow its state through local broadcasts. The playlist is either built at
 * once from resource arrays or loaded and expanded by Radio103856_PlaylistManager. The manager
 * hands it back through a static holder plus a broadcast, and syncServicePlaylist then reconciles
 * it with the service's copy. Track details use two managed dialogs: a context-menu pick sets
 * pendingTrackItem and shows dialog 3, whose onPrepareDialog starts a background fetch. Dialog 2
 * then displays the currentSong fields. Scroll position, modes and dialog state survive through
 * preferences and the saved-instance bundle.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class Radio103856 extends MivorioActivity
    implements 
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * Assigned in onCreate before any other use. Its adapter is created by updateAdapter once a
     * playlist exists, and several handlers read that adapter back, so it can be null until then.
     */
    protected RecyclerView recyclerView = null;
    /**
     * Restores the saved scroll row in updateAdapter, and savePlaybackState reads its first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    
    /**
     * Local broadcast manager. The two receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Non-null only while registered. onStart checks for null, so a second onStart without an
     * onStop does not register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Builds share text as the title, then album, artist and year in brackets joined by comma and
     * space, then the URI for remote items. For example, title Song, no album, artist Band, year
     * 1999, remote URI u gives "Song (Band, 1999) u". When the title is empty only the URI is used
     * and the metadata is skipped. A null item or a blank title and URI yields listening_to
     * formatted with an empty string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String retval = "";
        if (currentItem != null) {
            String nowPlayingText = currentItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = currentItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = currentItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = currentItem.year;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one part exists, so a bare title never
                // gets "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", ";
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", ";
                                nowPlayingText += year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += ", ";
                                nowPlayingText += year;
                            }
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Only remote items get their URI appended. For local items the text ends with the
                // title and metadata.
                boolean hasUri = currentItem.isRemote();
                if (hasUri) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
                retval = nowPlayingText;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    retval = currentItem.uri;
                }
            }
        }
        // The share handler detects the empty case by comparing the result with listening_to
        // formatted with "".
        return getString(R.string.listening_to, retval);
    }

    /**
     * Asks the manager service to load Radio103856_playlist.json, passing the allowed age through
     * unchanged. onCreate passes 24 hours, or 0 while track info is shown or pending, and
     * onRestart passes 24 hours. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent i = new Intent("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.action.LOAD",
                null, Radio103856.this, Radio103856_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103856_playlist.json");
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(i);
    }
    
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate and applied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The song fields below feed onPrepareDialog. A null or empty value hides that row's heading,
     * divider and text. currentSongComment fills the shoutcast rows.
     */
    String currentSongTitle;
    String currentSongAlbum;
    String currentSongArtist;
    String currentSongGenre;
    String currentSongComment;
    String currentSongImageUrl;
    /**
     * True while the track-info dialog should be on screen. It is saved as ShowingTrackInfo and,
     * when restored, makes onCreate load the playlist with a zero age limit.
     */
    boolean showingCurrentSong;
    /**
     * Null until onCreateDialog inflates dialog 2. onPrepareDialog and onSaveInstanceState skip
     * their view work while it is null.
     */
    private View trackInfoView;
    
    /**
     * Clears the pending fetch first, so a later cancel of the progress dialog finds no task. The
     * view work is posted to handler, which was built on the main thread, so the dialog calls and
     * field writes run there. StreamStats.empty() or null shows only the item's title, with no
     * stats text.
     */
    void updateStreamStats(final AudioItem trackItem, final StreamStats lastStats) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio103856.this.removeDialog(PROGRESS_DIALOG_ID);
                    String statsText = "";
                    // The empty marker is compared by reference with !=, not with equals.
                    if (lastStats != null && lastStats != StreamStats.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        // A non-empty stream song title is appended after two line separators. For
                        // example, item title Radio A and song Tune become Radio A, a blank line,
                        // then Tune.
                        if (lastStats.getSongTitle().length() > 0) {
                            currentSongTitle = trackItem.title
                                    + delimiter + delimiter + lastStats.getSongTitle();
                        } else {
                            currentSongTitle = trackItem.title;
                        }
                        // A status of 0 reads as offline and anything else as online. Each stats
                        // line ends with the separator except the last bitrate line, so the text
                        // has no trailing break.
                        statsText += getString(lastStats.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + delimiter;
                        statsText += getString(R.string.metadata_current_listeners,
                                lastStats.currentListeners,
                                lastStats.uniqueListeners) + delimiter;
                        statsText += getString(R.string.metadata_peak_listeners,
                                lastStats.peakListeners) + delimiter;
                        statsText += getString(R.string.metadata_max_listeners,
                                lastStats.maxListeners) + delimiter;
                        statsText += getString(R.string.metadata_bitrate,
                                lastStats.bitrate);
                    } else {
                        currentSongTitle = trackItem.title;
                    }
                    // Artist, album and genre are always cleared, so onPrepareDialog hides those
                    // rows. Only the title and the stats can show.
                    currentSongComment = statsText;
                    currentSongArtist = "";
                    currentSongAlbum = "";
                    currentSongGenre = "";
                    currentSongImageUrl = trackItem.imageUrl;
                    trackInfoScrollY = 0;
                    showingCurrentSong = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Clears the pending fetch, as updateStreamStats does, for the track-info listener and runnable.
     */
    void showCancellableButtons() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Freshly fetched info starts at the top, as in updateStreamStats. The image URL the helpers
     * set before this call is kept as data only; no image is drawn.
     */
    void startCurrentSongImageTask() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes the mode to this activity's playlist and separately to the service's playlist, since
     * the two may be different objects. The mode is then stored by enum name under PLAYLIST_MODE
     * with a synchronous commit. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist cachedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (cachedPlaylist != null) {
            cachedPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE, mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the service first, then updates the local playlist, then stores the enum name under
     * REPEAT_MODE. A null message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(REPEAT_MODE, mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns false for a null URL and for the URL recorded in streamInfo. onPrepareDialog skips
     * the live-stream stats fetch when this is false.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(streamInfo);
    }

    /**
     * Pause is visible only when the service is playing this screen's playlist, and play is
     * visible otherwise. For example, while the service plays another list, play shows here even
     * though audio is running. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isOnThisPlaylist = isPlaying && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOnThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOnThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses a single Toast, changing its text, instead of creating a new one for every call. Null
     * or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio103856.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    
    /**
     * Looks up the time view once and caches it. A missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Default tint until applyToolbarTheme replaces it.
     */
    private int currentColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;

    /**
     * A swatch of -1 means no palette colour: the text colour of the toolbar_theme attribute's
     * theme is used, and if that attribute resolves to 0 the previous currentColor stays. Any
     * other value is used directly. The chosen colour then tints play, pause and stop with SRC_IN
     * and colours the title and time text.
     */
    private void applyToolbarTheme(int swatchValue) {
        if (swatchValue == -1) {
            int contrastingTextColor;
            int n = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (n != 0) {
                android.content.res.Resources.Theme c = ThemeUtils.obtainTheme(this, n);
                contrastingTextColor = ThemeUtils.getTextColor(c);
                currentColor = contrastingTextColor;
            }
        } else {
            currentColor = swatchValue;
        }
        // accentTextColor starts as currentColor and is replaced by the theme's tint for it when
        // toolbar_theme resolves.
        accentTextColor = currentColor;
        int n = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (n != 0) {
            android.content.res.Resources.Theme toolbarColor = ThemeUtils.obtainTheme(this, n);
            accentTextColor = ThemeUtils.getTintColor(toolbarColor, currentColor);
        }
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(currentColor);
        }
        ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Static, so it is shared by every instance. isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio103856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Radio103856.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A URL that isNotLastBadHtml rejects, so live stats are not fetched for it. It is volatile,
     * so a write from another thread is seen by the UI thread. It is saved and restored under the
     * LastBad7Html key.
     */
    volatile String streamInfo;
    /**
     * -1 means not yet set. onCreate fills it with the app accent colour, and the share text
     * passes it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Whether the track arrays describe a playlist the manager must expand. It gates loading in
     * onCreate and onRestart, saving in onStop, and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * The item whose details dialog 3 should fetch. It is set before
     * showDialog(PROGRESS_DIALOG_ID) and saved as a Parcelable, so a fetch under way when the
     * activity is recreated is restarted by onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of onServiceConnected and updateAdapter first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The running info fetch, or null. Cancelling the progress dialog and onDestroy both cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    
    /**
     * The list this screen shows. onServiceConnected may swap it for the service's instance when
     * both hold the same content.
     */
    private Playlist playlist;
    
    /**
     * On connect, this refreshes the controls and resumes title blinking if paused on this
     * playlist. Then it reconciles playlists and plays the launch intent's track. An empty service
     * playlist takes ours without auto-start. A service playlist with the same content replaces
     * ours, so the activity and the service share one object and one current index.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // audioService can still end up null if the binder's reference yields null, so every
            // later step checks it.
            ServiceBinder b = (ServiceBinder)service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Called only after audioService is set, because updatePlaybackUi does nothing without
            // it.
            updatePlaybackUi();

            if (audioService != null) {
                if (isServiceOnThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist cachedPlaylist = audioService.getPlaylist();
                if (cachedPlaylist == null || cachedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(cachedPlaylist)) {
                        playlist = cachedPlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        // The adapter is null if updateAdapter has not yet run. In that case only
                        // the field changes, and updateAdapter later binds the same object.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(cachedPlaylist);
                        }
                    }
                }
                // The track asked for by the launch intent is consumed here, so updateAdapter
                // does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Null until the service connects, and cleared again in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, and serviceBindRequested is true from the bind
     * call. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still awaiting connection is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;


    private TextView currentTimeView;
    /**
     * Phase of the blink. The first tick hides the time text, and each later tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Blinks the elapsed-time text while paused on this playlist. The receiver stops it on
     * Preparing, Stopped and Playing and forces the view visible, so it never stays hidden after
     * resuming. Ticks do nothing until currentTimeView has been found.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            TextView view = currentTimeView;
            if (view != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes elapsed time, and the seek bar when present, from the service position. A position
     * of -1 shows 0:00. It reposts itself one second later only while the service is playing, so
     * pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int n = audioService.getPosition();
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormat.format(n));
                    } else {
                        seekBar.setProgress(n);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int n = audioService.getPosition();
                    if (n != -1) {
                        setCurrentTimeText(TimeFormat.format(n));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Looked up only in the Stopped broadcast and cleared in onStop. Until then, position updates
     * change only the time text.
     */
    private SeekBar seekBar;
    
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Cached title view. playTrack and onStop null it, which also lets updatePlaybackUi take the
     * service's now-playing text again, since it sets the title only while this is null.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, saved and restored under STATUS_TEXT. The Stopped
     * handling compares it with no_track to decide whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences in onStart. Intents sent to the service carry
     * PLAYER_TYPE_STREAM instead of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    
    /**
     * False when either side is null. Otherwise isSameAs decides, so a service holding an equal
     * copy still counts as on this playlist. The service receiver, prev/next and the UI refresh
     * all depend on this check.
     */
    private boolean isServiceOnThisPlaylist() {
        boolean retval = false;
        if (audioService != null && playlist != null) {
            Playlist cachedPlaylist = audioService.getPlaylist();
            retval = playlist.isSameAs(cachedPlaylist);
        }
        return retval;
    }
    
    /**
     * Dispatches control taps by view id. Play, pause and stop go to the service as intents, and
     * do nothing until it is bound. Prev and next go to the service only when it is on this
     * playlist. Otherwise they move the local index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent, so the service resolves
                    // the index against this list. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent i = new Intent(audioService.getPlayAction(), null, Radio103856.this, audioService.getClass());
                    i.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                    Radio103856.this.startService(i);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Radio103856.this, audioService.getClass());
                    Radio103856.this.startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio103856.this, audioService.getClass());
                    Radio103856.this.startService(i);
                }
            } else if (viewId == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Radio103856.this, audioService.getClass());
                    Radio103856.this.startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio103856.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Radio103856.this, audioService.getClass());
                    Radio103856.this.startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio103856.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // With no playlist the mode comes from getShuffleMode, which is SEQUENTIAL, so the
                // first tap turns shuffle on.
                Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A null mode counts as OFF. Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, each with its own toast.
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

    /**
     * Managed-dialog ids used with showDialog and removeDialog. PLAYER_TYPE_STREAM is the value
     * sent as EXTRA_PLAYER_TYPE and written to the service's playerType field.
     */
    private static final int PROGRESS_DIALOG_ID = 3;

    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app472735.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app472735.extra.PLAYER_TYPE";
    private static final int PLAYER_TYPE_STREAM = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Bundle key under which statusText is saved and restored.
     */
    private static final String STATUS_TEXT = "StatusText";

    
    
    /**
     * Gives newPlaylist to the service while keeping the service's current track where possible. A
     * null service playlist is replaced directly. When the service's list matches neither the
     * current playlist nor newPlaylist, the method returns without touching the service. When it
     * matches newPlaylist but not the current one, the current index is carried over. In every
     * case that continues, the service's player state is copied first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist cachedPlaylist = audioService.getPlaylist();
            if (cachedPlaylist != null) {
                Playlist.prepare();
                if (!cachedPlaylist.isEqualTo(playlist)) {
                    if (!cachedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Retain current track.
                    int n = cachedPlaylist.getCurrentIndex();
                    // The cached index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in newPlaylist, first as an item and
                    // then by URI. For example, the cached index is 2 but the service plays Y, and
                    // Y sits at 5 in the new list, so the index becomes 5.
                    if (n == -1 || !AudioItem.areSame(cachedPlaylist.getItem(n), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            n = newPlaylist.indexOf(trackItem);
                            if (n == -1) {
                                n = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    // Only an index isValidIndex accepts is applied. Otherwise newPlaylist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(n)) {
                        newPlaylist.setCurrentIndex(n);
                    }
                }
                // Save current player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Set playlist on service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED adopt the manager's static current
     * playlist, reset repeat to OFF and shuffle to getShuffleMode, then sync the service and the
     * list. NOT_LOADED falls back to expanding from resources. ERROR stops the spinner only for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because afterwards the check would
                // compare against the new list. A service with no playlist also counts as on this
                // one.
                boolean wasOnThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist actualPlaylist = Radio103856_PlaylistManager.getCurrentPlaylist();
                if (actualPlaylist != null) {
                    playlist = actualPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The freshly loaded list is written back through the manager at once.
                    savePlaylist();
                    // Assigned again after syncServicePlaylist, because that method returns early
                    // when the service's list matches neither playlist.
                    if (wasOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        // After a reload a paused service on this list blinks again, just as on
                        // connection.
                        if (isServiceOnThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasOnThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist actualPlaylist = Radio103856_PlaylistManager.getCurrentPlaylist();
                if (actualPlaylist != null) {
                    playlist = actualPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (wasOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner cannot stay on after an
                // expansion.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Saving and loading errors are acknowledged without
                    // any action.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes a playlist built without track contents through the manager's static holder, then
     * sends EXPAND with the four track resource arrays and the save-after-expanding flag. The
     * result is read back from the same holder when PLAYLIST_EXPANDED arrives. The refresh spinner
     * runs until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio103856_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio103856/radio_playlist_472735_260045_103856";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio103856_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103856_track_files);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103856_track_titles);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103856_track_descriptions);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103856_track_types);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103856_playlist.json");
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It restores the saved
     * scroll row, defaulting to 0, and, once both a playlist and a service exist, consumes the
     * launch intent's autoplay request. It returns early when there is no list view.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio103856.this,
                    Radio103856.this,
                    Radio103856.this,
                    playlist,
                    R.layout.audio_list_row_radio103856));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences from getPreferences, a separate file from
        // getPlaybackPreferences. savePlaybackState writes LIST_INDEX here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scroll = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scroll);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasOnThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. The track plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this playlist is left
                // alone. The pending request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !wasOnThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
        }
    }

    /**
     * REPEAT_MODE and PLAYLIST_MODE live in the playback preferences file, and LIST_INDEX in the
     * activity's own preferences.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE"; // Name for SharedPreferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE"; // Name for SharedPreferences
    private static final String LIST_INDEX = "listIndex"; // Name for SharedPreferences

    /**
     * A fixed file name, so any code opening the same name with getSharedPreferences reads and
     * writes these same mode values.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Fixed at SEQUENTIAL. Playlists built or loaded here always start sequential, whatever
     * setShuffleMode stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, mapping -1, meaning none, to 0. It also saves the
     * playlist's player state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist. It sets the title from the service only
     * while the title view is uncached, shows the position with -1 as 0:00, keeps the
     * once-a-second updater running while playing, and finally syncs the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServiceOnThisPlaylist()) {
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
                    // Removing first means repeated calls leave one updater chain, not several
                    // that each repost every second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static holder and asks the manager to write
     * Radio103856_playlist.json.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.action.SAVE",
                null, this, Radio103856_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103856_playlist.json");
        Radio103856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    
    /**
     * Moves the local index, then asks the service to play trackIndex with autoplay off. The item
     * is taken from the adapter, so without an adapter or with an out-of-range item nothing is
     * sent. When not yet bound it binds with the same intent and lets onServiceConnected refresh
     * the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Radio103856.this, audioService.getClass());
            i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            Radio103856.this.startService(i);
            // Dropping the cached title view lets updatePlaybackUi take the new now-playing text
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Clears refreshAnimating as well, so onCreateOptionsMenu does not restart the spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }


    /**
     * needRefreshAction decides whether the refresh item stays in the menu. refreshMenuItem is
     * null until the menu exists or when the item is removed. refreshAnimating records a spinner
     * request made before the item exists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    
    
    /**
     * Builds the controls and list, restores saved dialog and menu state, and reads the autoplay
     * request. It then obtains the playlist: when the manager is idle it loads the stored list, or
     * for a non-expandable list builds it at once. When the manager is busy it relies on the
     * pending broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio103856_activity_title);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from the radio_controls layout.
            // A null result hides the stub.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // True when the track-info dialog was showing or a fetch was in flight. Either case makes
        // the stored playlist load with a zero age limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingCurrentSong = trackInfoPending;
            streamInfo = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            currentSongTitle = savedInstanceState.getString("TrackInfoTitle");
            currentSongAlbum = savedInstanceState.getString("TrackInfoAlbum");
            currentSongArtist = savedInstanceState.getString("TrackInfoArtist");
            currentSongGenre = savedInstanceState.getString("TrackInfoGenre");
            currentSongComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title line immediately instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can restart the refresh spinner that was running
            // before recreation.
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        
        Intent i = getIntent();
        // Read only on first creation, so a rotation does not start the requested track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }

        // When the manager is already loading or expanding, no new request is sent. The playlist
        // then arrives through the receiver registered in onStart.
        if (!Radio103856_PlaylistManager.isLoadingOrExpanding(this)) {
            
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio103856_track_types, R.array.Radio103856_track_files);

            // An expandable list is never built here. It always comes from the manager's load, or
            // from the expansion that a failed load triggers.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the stored playlist; while track info is shown or pending, refresh it regardless of age.
                long limit = !showingCurrentSong && !trackInfoPending ? 1000L * 60 * 60 * 24L : 0L; // 24 hours
                loadPlaylist(limit);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays.
                // fromResources returns the expander that is used afterwards. If the service is
                // not yet bound, autoplay waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio103856/radio_playlist_472735_260045_103856";
                expander = expander.fromResources(this,
                        R.array.Radio103856_track_files, R.array.Radio103856_track_titles, R.array.Radio103856_track_descriptions, R.array.Radio103856_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // Only on first creation. After recreation the bundle's values for expandability and
            // the refresh action are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio103856_track_types, R.array.Radio103856_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets refreshAnimating for
            // onCreateOptionsMenu to act on.
            if (Radio103856_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies a palette
        // colour.
        applyToolbarTheme(-1);

    }

    /**
     * With a menu item, shows the progress action view at once. Without one it sets
     * refreshAnimating true, and onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshAnimation() {
        refreshAnimating = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * The track-info view is kept in trackInfoView for onPrepareDialog to fill. Closing it by
     * button or cancel clears showingCurrentSong, so it is not shown again after recreation.
     * Cancelling the progress dialog cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // This screen shows no year and no description, so those rows stay hidden. The
                // genre rows go right after the album rows.
                int[] unusedRowIds = {R.id.year_heading, R.id.year_line, R.id.year_text,
                        R.id.description_heading, R.id.description_line, R.id.description_text};
                for (int rowId : unusedRowIds) {
                    View row = trackInfoView.findViewById(rowId);
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                }
                View albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (albumTextView != null) {
                    ViewGroup rows = (ViewGroup) albumTextView.getParent();
                    View genreRows = LayoutInflater.from(this).inflate(R.layout.audio_track_info_genre, rows, false);
                    rows.addView(genreRows, rows.indexOfChild(albumTextView) + 1);
                }
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingCurrentSong = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingCurrentSong = false;
                        }
                    })
                    .create();
            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only when a fetch is running. It cancels and forgets it, and
                        // removeDialog discards the dialog instead of just hiding it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. State changes update the
     * buttons, title, time and blinking, and then redraw the list. Position changes update the
     * time. Now-playing text changes update the title. Errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                // The state extra must be a PlayerState constant name. Enum.valueOf throws for an
                // unknown name and for null.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Blanks the title on stop unless it already shows no_track, so the
                        // no_track placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    } break;
                    // Pausing keeps the seek position but starts the blink, which Preparing,
                    // Stopped and Playing stop.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    } break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, non-empty text is blanked unless the
                // title currently shows no_track, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still holds
     * the latest title.
     */
    private void setTrackTitle(String nowPlayingText) {
        this.statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Share is always an action with its icon. Refresh stays only when needRefreshAction is set,
     * and a spinner requested earlier starts once the item is found. Otherwise the item is removed
     * and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * handled marks the items consumed here. The shuffle items and repeat items with no playlist
     * leave it false, so the result comes from the superclass, while all other cases here return
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                // The visible row is saved before expansion, so updateAdapter can scroll back to
                // it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
            }
            break;
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.goto_current_track: {
                Toast.makeText(Radio103856.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share:
            {
                handled = true;
                String nowPlayingText = "";
                // Uses the service's now-playing text, unless it is empty or the no_track
                // placeholder, plus the URI of a remote current item. Without a current service
                // track it builds the text from this playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean hasUri = currentItem.isRemote();
                        if (hasUri) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app instead. For example, no service
                // track and no current index give listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Radio103856.this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(MIME_TYPE_TEXT_PLAIN);
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
            } break;
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio103856.this, audioService.getClass());
                    startService(i);
                }
            } break;
        }
        // Returns false only when neither this switch nor the superclass handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again in the same layout once the superclass's delayed ad step has
        // run.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and player state are saved on every pause. configChanging is reset here
        // after any retain call.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For dialog 2 it fills the inflated view from the currentSong fields, but only while
     * showingCurrentSong is set. For dialog 3 it starts the fetch matching pendingTrackItem:
     * stream info for live items, asset or stream metadata otherwise. With no pending item it
     * posts the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingCurrentSong) {
                if (trackInfoView != null) {
                    final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows track_has_no_title, never a blank line.
                        titleView.setText(currentSongTitle != null && currentSongTitle.length() > 0
                                ? currentSongTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (currentSongArtist == null || currentSongArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(currentSongArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (currentSongAlbum == null || currentSongAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(currentSongAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View genreHeadingView = trackInfoView.findViewById(R.id.genre_heading);
                    View genreLineView = trackInfoView.findViewById(R.id.genre_line);
                    TextView genreTextView = (TextView)trackInfoView.findViewById(R.id.genre_text);
                    if (currentSongGenre == null || currentSongGenre.length() == 0) {
                        if (genreHeadingView != null) {
                            genreHeadingView.setVisibility(View.GONE);
                        }
                        if (genreLineView != null) {
                            genreLineView.setVisibility(View.GONE);
                        }
                        if (genreTextView != null) {
                            genreTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (genreHeadingView != null) {
                            genreHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (genreLineView != null) {
                            genreLineView.setVisibility(View.VISIBLE);
                        }
                        if (genreTextView != null) {
                            genreTextView.setText(currentSongGenre);
                            genreTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (currentSongComment == null || currentSongComment.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(currentSongComment);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Posted so the scroll applies after the dialog lays out.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Copied locally because callbacks and cancellation clear the field while this method
            // runs.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live items only get stats when their URL is not the one held in streamInfo.
                // Otherwise updateStreamStats shows the title alone.
                if (trackItem.type.isLive()) {
                    // A URL recorded in streamInfo skips the network fetch and shows the info
                    // without stats.
                    if (isNotLastBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio103856StreamInfoCallback(this, trackItem));
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {trackItem.uri});
                        return;
                    }
                    updateStreamStats(trackItem, StreamStats.empty());
                    return;
                }
                // Assets are read through a file descriptor from the AssetManager, and other items
                // by URI. Both paths report to Radio103856TrackInfoListener.
                pendingTrackItem = trackItem;
                Radio103856TrackInfoListener listener = new Radio103856TrackInfoListener(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is folder/uri when folder is set; for example,
                        // folder audio and uri a.mp3 give audio/a.mp3. Otherwise the URI alone is
                        // used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio103856ShowInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                StreamMetadataTask fileTask = new StreamMetadataTask(listener);
                pendingTask = fileTask;
                fileTask.execute(new String[] {trackItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and the error toast shown.
            if (handler != null) {
                handler.post(new Radio103856ErrorRunnable(this));
            }
        }
    }


    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indices are ignored, and every other index starts playback of that row.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id;
     * onContextItemSelected depends on both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(AUDIO_ITEM_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                menu.add(AUDIO_ITEM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Distinct context-menu group ids. onContextItemSelected branches on them, so each must differ
     * from the other and from the superclass's groups.
     */
    private static final int AUDIO_ITEM_GROUP_SHARE = 4;
    private static final int AUDIO_ITEM_GROUP_INFO = 6;

    /**
     * An item id of -1 is not a track entry and goes to the superclass. Cases that break out
     * without acting still return true at the end; only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case AUDIO_ITEM_GROUP_SHARE:
            Intent shareIntent = null;
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(menuItemIndex);
                if (trackItem != null) {
                    String nowPlayingText = getNowPlayingText(trackItem);
                    // The share text equals listening_to formatted with "" only when the item has
                    // neither a title nor a URI. That case uses the app name instead.
                    if (nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(MIME_TYPE_TEXT_PLAIN);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                } else {
                    Toast.makeText(Radio103856.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio103856.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
            }
            break;
        case AUDIO_ITEM_GROUP_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(menuItemIndex);
                if (trackItem != null) {
                    // The item is stored before showDialog, because onPrepareDialog reads
                    // pendingTrackItem to choose and start the fetch.
                    pendingTrackItem = trackItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * For expandable lists it refreshes the ad and checks the manager's stored status. EXPANDED
     * triggers a fresh expansion, and SAVED a load allowing 24 hours of age. Any other status
     * leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L); // 24 hours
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
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are exactly those onCreate reads. The dialog scroll is captured only
     * while the dialog shows, so otherwise onCreate restores 0. currentSongImageUrl is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", streamInfo);
        outState.putBoolean("ShowingTrackInfo", showingCurrentSong);
        if (showingCurrentSong) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", currentSongTitle);
        outState.putString("TrackInfoAlbum", currentSongAlbum);
        outState.putString("TrackInfoArtist", currentSongArtist);
        outState.putString("TrackInfoGenre", currentSongGenre);
        outState.putString("TrackInfoShoutcast", currentSongComment);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service with the START action unless already bound or binding. It
     * registers both receivers once and refreshes the UI from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Radio103856.this);
        
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, Radio103856.this, AudioService.class);
            i.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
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
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio103856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }
    
    /**
     * Saves the playlist unless the manager is already saving or expanding. Then it unbinds,
     * unregisters the receivers and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio103856_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        

        // Unbinding also covers a bind that has not yet connected, and both flags reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the once-a-second updater and drops cached views, so they are looked up again
        // after restart.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the pending item and the service reference before
        // the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 means no palette colour, so the controls background is left as it is. The
     * accent goes to applyToolbarTheme, where -1 again selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchValue, int accentColor) {
        if (swatchValue != -1) {
            toolbarColor = swatchValue;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * Last palette colour applied to the controls background.
     */
    private int toolbarColor;
    
    /**
     * Empty override: nothing runs when the user leaves, and the superclass method is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}

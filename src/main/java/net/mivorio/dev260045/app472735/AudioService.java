package net.mivorio.dev260045.app472735;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. The playlist managers tell a running service about playlists
 * they load or expand through the static hooks.
 *
 * The screens bind with audio.action.START, start it with the get*Action() intents, and follow
 * it through the local broadcasts below. Positions are in milliseconds. The player runs on the
 * main thread; the state getters may be called from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "net.mivorio.dev260045.app472735.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, if any; the managers' hooks reach it from their worker threads. */
    private static volatile AudioService runningService;

    /** Set by the screens (3, stream) and echoed in STATE_CHANGED. */
    public int playerType = 3;

    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    private volatile boolean streaming;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /*
     * A PLAY for a playlist the service does not hold waits for that playlist to be loaded:
     * autoPlay is set while it waits, and setAutoPlay(false) drops it.
     */
    private volatile boolean autoPlay;
    private volatile String pendingPlaylistId;
    private volatile int pendingIndex = -1;

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist; the current track plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Called by a playlist manager after it loaded a playlist from its file. A PLAY waiting for
     * this playlist starts now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager after an expansion, with the playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A running service that holds a playlist with the same id takes the given one instead.
     */
    private static void handOver(Playlist playlist) {
        AudioService service = runningService;
        if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist())) {
            service.setPlaylist(playlist);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** True when the current track is played from the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in milliseconds, or -1 when no track is playing or paused. */
    public int getPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    /**
     * Rewinds the current track to its start.
     */
    public void resetPlayback() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(0);
            sendPosition(0);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            advance(playlist == null ? null : playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            advance(playlist == null ? null : playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist. When PLAYLIST_ID names another playlist, its
     * PLAYLIST_LOAD_INTENT is sent and the track plays once onPlaylistLoaded brings that list.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        if (playlistId == null || (list != null && playlistId.equals(list.id))) {
            play(index);
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                nowPlayingText = title;
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
    }

    private void playPending(Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    /**
     * Plays the track at index (the current one for -1). The track already loaded resumes if
     * paused and goes on if playing.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        AudioItem item = list.getItem(index < 0 ? list.getCurrentIndex() : index);
        if (item == null) {
            return;
        }
        if (player != null && item.isSameAs(currentItem) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                player.start();
                state = PlayerState.Playing;
                sendState();
            }
            return;
        }
        if (index >= 0) {
            list.setCurrentIndex(index);
        }
        startTrack(item);
    }

    /** Next/previous: the new current track plays unless the player is stopped. */
    private void advance(AudioItem item) {
        if (item == null) {
            return;
        }
        if (state == PlayerState.Stopped) {
            broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        nowPlayingText = item.title;
        state = PlayerState.Preparing;
        sendNowPlayingText();
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendState();

        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                Playlist list = playlist;
                String folder = list != null ? list.folder : null;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            state = PlayerState.Paused;
            sendState();
            sendPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        releasePlayer();
        state = PlayerState.Stopped;
        sendState();
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            mediaPlayer.start();
            state = PlayerState.Playing;
            sendState();
            sendPosition(mediaPlayer.getCurrentPosition());
        }
    }

    /** The next track by the playlist's shuffle and repeat modes, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            Playlist list = playlist;
            AudioItem next = list == null ? null : list.next(Playlist.AdvanceReason.COMPLETED);
            if (next != null) {
                startTrack(next);
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        return true;
    }

    /** Stopped first, then the error, so the screens keep the message as the title. */
    private void fail() {
        releasePlayer();
        state = PlayerState.Stopped;
        sendState();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }
}

package net.mivorio.dev260045.app472735;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. The playlist managers tell a running service about playlists
 * they load or expand through the static hooks.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The running service, if any; the managers' hooks reach it from their worker threads. */
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Called by a playlist manager after it loaded a playlist from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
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

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

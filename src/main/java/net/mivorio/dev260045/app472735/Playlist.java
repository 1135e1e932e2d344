package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The tracks of one station with the current track and the shuffle and repeat modes. A playlist
 * is built from the station's resource arrays by a {@link PlaylistExpander} and kept in a JSON
 * file by a {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner screen's class name; playlists with the same id are the same list. */
    public String id;
    public String title;
    public String path;
    /** Assets sub-folder holding the asset tracks. */
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /*
     * Descriptive details the playlist managers carry over from a playlist to its re-expanded
     * copy. Nothing reads them back.
     */
    public String items, kind, flags, description, owner, category, artwork, creator, info,
            annotation, image, fileSource, titleSource, descriptionSource, trackTypeSource,
            baseUrl, album, artist, imageUrl, metadata, options, extras, settings, urlPrefix,
            urlSuffix, mode, timestamp, artworkUrl, author, genre, albumArt, commonTrackTypeNum,
            maxFileNumInOSPAND, longestZeroPrefix, saveAfterExpand, website, link, fileBase,
            titleBase, descriptionBase, typeBase, titleUrl, descriptionUrl, trackTypeUrl,
            properties, directory, fileName, suffix;

    protected final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** In shuffle order, the tracks played before the current one, oldest first. */
    private final List<Integer> history = new ArrayList<Integer>();
    /** In shuffle order, the tracks already played in this round. */
    private final Set<Integer> played = new HashSet<Integer>();
    private final Random random = new Random();

    /**
     * Whether the station's tracks include any that are not packaged assets. Such a playlist is
     * built through the playlist manager and kept in a saved file; a list of assets alone is
     * built straight from the resources.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        try {
            Resources resources = context.getResources();
            String[] trackTypes = resources.getStringArray(trackTypesArrayId);
            if (trackTypes.length != resources.getStringArray(filesArrayId).length) {
                return false;
            }
            for (String trackType : trackTypes) {
                if (AudioItem.TrackType.valueOf(trackType.trim()) != AudioItem.TrackType.ASSET) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "No track arrays: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unknown track type: " + e.getMessage());
        }
        return false;
    }

    /**
     * Tells whether playlist debug logging is on.
     */
    public static boolean prepare() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public synchronized int size() {
        return tracks.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** -1 when there is no current track. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes the given track current; -1 or any invalid index means no current track.
     */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The key the download cache keeps a track under: its uri, or null for no track.
     */
    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.areSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, though maybe another copy of it.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * This very object, not just the same list.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track and returns it, or null when the list has no next track. A
     * finished track repeats under ONE_TRACK; the list starts over under ALL_TRACKS. At the end of
     * the list a manual advance keeps the current track; a finished one leaves no current track.
     * In shuffle order every track plays once per round, in random order.
     */
    public synchronized AudioItem next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return null;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int nextIndex;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            nextIndex = nextShuffled();
        } else if (currentIndex + 1 < tracks.size()) {
            nextIndex = currentIndex + 1;
        } else {
            nextIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        if (nextIndex == -1) {
            if (reason == AdvanceReason.COMPLETED) {
                currentIndex = -1;
                history.clear();
                played.clear();
            }
            return null;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && currentIndex != -1) {
            history.add(currentIndex);
            if (history.size() > tracks.size()) {
                history.remove(0);
            }
        }
        currentIndex = nextIndex;
        return getCurrentItem();
    }

    /**
     * A random track not yet played in this round, or -1 when the round is over and the list
     * does not repeat.
     */
    private int nextShuffled() {
        if (currentIndex != -1) {
            played.add(currentIndex);
        }
        List<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex && !played.contains(i)) {
                left.add(i);
            }
        }
        if (left.isEmpty()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            played.clear();
            for (int i = 0; i < tracks.size(); i++) {
                if (i != currentIndex || tracks.size() == 1) {
                    left.add(i);
                }
            }
        }
        return left.get(random.nextInt(left.size()));
    }

    /**
     * Moves to the previous track and returns it. In shuffle order that is the track played
     * before; at the start of the list ALL_TRACKS goes round to the last track.
     */
    public synchronized AudioItem previous() {
        if (tracks.isEmpty()) {
            return null;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !history.isEmpty()) {
            currentIndex = history.remove(history.size() - 1);
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = tracks.size() - 1;
        } else {
            currentIndex = 0;
        }
        return getCurrentItem();
    }

    /**
     * Copies everything but the shuffle order from the given playlist.
     */
    private void copy(Playlist from) {
        id = from.id; title = from.title; path = from.path; folder = from.folder;
        expandMode = from.expandMode; shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode; playerState = from.playerState;
        tracks.addAll(from.tracks);
        currentIndex = from.currentIndex;
        items = from.items; kind = from.kind; flags = from.flags;
        description = from.description; owner = from.owner; category = from.category;
        artwork = from.artwork; creator = from.creator; info = from.info;
        annotation = from.annotation; image = from.image; fileSource = from.fileSource;
        titleSource = from.titleSource; descriptionSource = from.descriptionSource;
        trackTypeSource = from.trackTypeSource; baseUrl = from.baseUrl; album = from.album;
        artist = from.artist; imageUrl = from.imageUrl; metadata = from.metadata;
        options = from.options; extras = from.extras; settings = from.settings;
        urlPrefix = from.urlPrefix; urlSuffix = from.urlSuffix; mode = from.mode;
        timestamp = from.timestamp; artworkUrl = from.artworkUrl; author = from.author;
        genre = from.genre; albumArt = from.albumArt; commonTrackTypeNum = from.commonTrackTypeNum;
        maxFileNumInOSPAND = from.maxFileNumInOSPAND; longestZeroPrefix = from.longestZeroPrefix;
        saveAfterExpand = from.saveAfterExpand; website = from.website; link = from.link;
        fileBase = from.fileBase; titleBase = from.titleBase;
        descriptionBase = from.descriptionBase; typeBase = from.typeBase;
        titleUrl = from.titleUrl; descriptionUrl = from.descriptionUrl;
        trackTypeUrl = from.trackTypeUrl; properties = from.properties;
        directory = from.directory; fileName = from.fileName; suffix = from.suffix;
    }

    private static String nameOf(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private JSONObject toJson(long savedAt) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", savedAt);
        json.putOpt("id", id);
        json.putOpt("title", title);
        json.putOpt("path", path);
        json.putOpt("folder", folder);
        json.putOpt("expandMode", nameOf(expandMode));
        json.putOpt("shuffleMode", nameOf(shuffleMode));
        json.putOpt("repeatMode", nameOf(repeatMode));
        json.putOpt("playerState", nameOf(playerState));
        json.put("currentIndex", getCurrentIndex());
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (AudioItem item : tracks) {
                JSONObject track = new JSONObject();
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.putOpt("artist", item.artist);
                track.putOpt("album", item.album);
                track.putOpt("year", item.year);
                track.putOpt("type", nameOf(item.type));
                array.put(track);
            }
        }
        json.put("tracks", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.path = json.optString("path", null);
        playlist.folder = json.optString("folder", null);
        if (json.has("expandMode")) {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        }
        if (json.has("shuffleMode")) {
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        }
        if (json.has("repeatMode")) {
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        }
        if (json.has("playerState")) {
            playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        }
        JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            String type = track.optString("type", null);
            AudioItem item = new AudioItem(track.optString("uri", null),
                    track.optString("title", null), track.optString("description", null),
                    type == null ? null : AudioItem.TrackType.valueOf(type));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.tracks.add(item);
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private JSON file. Loading is: load, check
     * the state and {@link #timestamp}, then {@link #getPlaylist(Context)}.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** Set to CANCELLED from another thread to stop a pending or running load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when
         * it cannot be read or holds no playlist. A cancelled loader reads nothing.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                if (state == LoaderState.RUNNING) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The loaded playlist, or null if none was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] bytes = playlist.toJson(timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * What an expansion gives: it builds the playlist.
     */
    public interface Builder {
        Playlist build();
    }

    /**
     * Builds a playlist from the station's four string arrays: files, titles, descriptions and
     * track type names. The fields set on it are the new playlist's fields.
     */
    public static class PlaylistExpander extends Playlist implements Builder {

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * An expander for the given screen, which owns the playlist.
         */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four string arrays with the given resource ids.
         */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                int descriptionsId, int trackTypesId) {
            Resources resources = context.getResources();
            expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
            return this;
        }

        /**
         * Adds one track per entry of the arrays, which must be equally long. An unknown track
         * type or unequal arrays fail the expansion, and {@link #build()} then gives null.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (state == PlaylistLoader.LoaderState.CANCELLED) {
                        return this;
                    }
                    expanded.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(trackTypes[i].trim())));
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown track type: " + e.getMessage());
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            synchronized (this) {
                tracks.addAll(expanded);
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * A new playlist with this expander's fields and tracks, or null if the expansion failed.
         */
        @Override
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            synchronized (this) {
                playlist.copy(this);
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}

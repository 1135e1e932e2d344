package net.mivorio.dev260045.app472735;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder for an
 * asset track, and a web address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played. The names are the ones written in the stations' track_types arrays.
     */
    public enum TrackType {
        /** A file packaged in the app's assets folder. */
        ASSET,
        /** An on-demand file on a web server; it can be downloaded into the cache. */
        REMOTE,
        /** An endless live stream; it cannot be cached nor made a ringtone. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** A picture of the track, where its source names one (Radio103856 shows it as the current song's image). */
    public String imageUrl;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" stand-in; it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only on-demand remote files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Remote files and live streams have a web address worth showing or sharing.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /**
     * The same track: the same uri played the same way.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /**
     * Null-safe form of {@link #isSameAs(AudioItem)}: two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a == b || a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(imageUrl);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.imageUrl = in.readString();
            String typeName = in.readString();
            item.type = typeName == null ? null : TrackType.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

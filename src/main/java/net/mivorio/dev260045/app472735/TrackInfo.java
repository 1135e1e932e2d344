package net.mivorio.dev260045.app472735;

/**
 * Tags of a file or asset, read by AssetInfoTask and StreamMetadataTask. A missing tag is null.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}

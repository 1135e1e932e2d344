package net.mivorio.dev260045.app472735;

/**
 * Receives the tags read by AssetInfoTask or StreamMetadataTask, on the main thread; null when they
 * could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

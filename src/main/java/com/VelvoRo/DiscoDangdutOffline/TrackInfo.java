package com.VelvoRo.DiscoDangdutOffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** The retriever's tags, or null when the file has none of them. */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}

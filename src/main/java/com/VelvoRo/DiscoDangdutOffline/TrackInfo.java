/*
 * read points a fresh retriever at a file through the caller's Source and copies the artist, album
 * and year tags into a new TrackInfo. It always releases the retriever, whatever happened.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Points a retriever at a track's file. */
    interface Source {
        /**
         * Lets callers choose how the file is opened while read keeps ownership of the retriever.
         */
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The file's tags, or null when it has none of them or cannot be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any single tag makes the result non-null, so individual fields may still be null;
            // year is kept as the tag's text.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // release can throw IOException; it is swallowed so the value returned above
                // stands.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}

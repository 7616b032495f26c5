/*
 * Hands TrackInfo.read a setup step that points the retriever at the URI, then passes the result
 * to the callback on the main thread.
 */
package com.VelvoRo.DiscoDangdutOffline;

import java.util.HashMap;

/**
 * Reads the tags of a track's file, on the device or on a server.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final InfoCallback callback;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        return TrackInfo.read(retriever -> {
            // The prefix test catches both http and https URIs. Those use the header-map overload,
            // here with no headers, while anything else is passed as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

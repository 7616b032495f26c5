/*
 * Reads the tags of a track in the app's assets off the main thread and hands the result to its
 * callback on the main thread.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Try-with-resources closes the descriptor once the tags are read; a read or close failure
        // yields null, which onPostExecute still passes on.
        try (AssetFileDescriptor file = files[0]) {
            return TrackInfo.read(retriever ->
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

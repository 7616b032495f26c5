package com.VelvoRo.DiscoDangdutOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.of(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

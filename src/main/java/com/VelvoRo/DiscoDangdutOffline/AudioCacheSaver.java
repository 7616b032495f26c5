/*
 * Writes the map passed in the AUDIO_CACHE extra to the private file named in FILENAME. It then
 * broadcasts SAVED, or ERROR when the write fails, with the file name attached.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves a cache map to the app's private files and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        Intent result = new Intent(P + "AudioCacheSaver.broadcast.SAVED");
        // MODE_PRIVATE replaces any earlier contents, so the file holds only this map, in the
        // layout that the loader reads back.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            map.write(out);
        } catch (IOException e) {
            result.setAction(P + "AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(P + "extra.FILENAME", filename);
        sendBroadcast(result);
    }
}

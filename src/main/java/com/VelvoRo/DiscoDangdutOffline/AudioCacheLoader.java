/*
 * Runs on the IntentService's worker thread. It reads the map from the file named in the FILENAME
 * extra and broadcasts it with the LOADED action, or broadcasts the ERROR action when reading
 * fails. Either broadcast carries the file name, so a receiver can match it to its request.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from the app's private files and broadcasts it. A file that does not exist
 * yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        Intent result = new Intent(P + "AudioCacheLoader.broadcast.LOADED");
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            result.putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result.putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            // A corrupt file, such as one holding an unknown state name that valueOf rejects, ends
            // up here, and the broadcast then carries no map.
            result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(P + "extra.FILENAME", filename);
        sendBroadcast(result);
    }
}

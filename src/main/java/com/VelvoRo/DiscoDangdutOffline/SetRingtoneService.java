/*
 * Handles each intent on the IntentService worker thread. It reads the track, target folder and
 * sound type from extras, opens the track as an asset, URL or local file, inserts a media row and
 * streams the bytes into it. It then points the device default for that type at the row. Either
 * outcome ends in exactly one broadcast, so callers wait for RINGTONE_SET or ERROR.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to external storage and makes it the device's ringtone, notification sound or
 * alarm, then broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and result action, so senders must build keys as P plus
     * AUDIO_ITEM, AUDIO_FOLDER or RINGTONE_TYPE.
     */
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Alarms go to the alarms folder and notifications to the notifications folder; any other
        // type, including unknown ones, lands in ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        boolean set = false;
        // Assets are read relative to the playlist folder when one is given: folder "Audio203130"
        // and uri "tone1.wav" open "Audio203130/tone1.wav". A null or empty folder uses the uri
        // itself as the asset path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : item.isDownloadable() ? new URL(item.uri).openStream()
                : new FileInputStream(item.uri)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension alone, not from the bytes.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Exactly one flag is true for the three known types, matching the folder chosen
            // above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                FileUtils.copy(in, out);
            }
            // Only reached after the full copy, so the default never points at a partly written
            // row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            set = true;
        } catch (IOException | RuntimeException e) {
            // Any read, network, insert or copy failure leaves set false, so the result broadcast
            // is ERROR.
            e.printStackTrace();
        }
        Intent result = new Intent(P + (set ? "RINGTONE_SET" : "ERROR"));
        // Receivers must list the default category in their filters to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}

/*
 * Runs the fetch in doInBackground with the stream URL as its only argument and hands the parsed
 * info to the callback in onPostExecute. The url and errorCode fields carry the request and any
 * failure from the background step to the result step; errorCode stays 0 on success. Every run
 * ends in onResult, with the shared empty info after a failure.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.os.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's station info from its Shoutcast status page, /7.html on the stream's
 * server: current listeners, status, peak, max and unique listeners, bitrate and song title.
 */
public class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    private final AudioTaskHost.PlaylistCallback callback;
    private String url;
    private int errorCode;

    public StreamMetadataTask(AudioTaskHost.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        url = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copy(in, bytes);
            }
            // Tags are stripped and the text is split into at most seven fields, so commas inside
            // the title stay in the last one: "12,1,40,100,30,128,Song, Live" gives the title
            // "Song, Live".
            String[] fields = new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            // With only six fields the title is empty; fewer than six makes an index below throw,
            // which ends as -3.
            ShoutcastInfo info = new ShoutcastInfo(fields.length == 7 ? fields[6] : "");
            // Field order is current listeners, online, peak, max, unique listeners, bitrate.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (IOException e) {
            // Connection or read failures report -1.
            errorCode = -1;
        } catch (RuntimeException e) {
            // Non-numeric fields or too few fields report -3.
            errorCode = -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The error is reported before onResult, which always follows, so the callback sees the
        // empty info right after each error.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onResult(info);
    }
}

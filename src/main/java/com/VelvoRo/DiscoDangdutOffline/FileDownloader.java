/*
 * Works through download requests, which are intents without an action, one at a time on the
 * IntentService worker thread, copying the URI's body to the target path in 8192-byte chunks. Each
 * download broadcasts DOWNLOADING first, then DOWNLOADED, CANCELLED or ERROR, all carrying the
 * source URI and target path. A CANCEL intent is caught in onStartCommand and stored in
 * cancelledUri, which the worker checks before every write.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP, one at a time, and broadcasts its progress. A CANCEL for the URI
 * being downloaded stops it.
 */
public class FileDownloader extends IntentService {
    /**
     * The prefix of every action and extra name this service reads or broadcasts; senders and
     * receivers must build the same strings.
     */
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";

    /** The URI whose download was cancelled; read by the worker while it downloads. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because queued intents wait behind the running one.
        if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // Only the latest CANCEL counts: a later one for another URI replaces this value.
            cancelledUri = intent.getStringExtra(P + "extra.FROM_URI");
        }
        // super also queues the CANCEL intent; onHandleIntent later drops it because it carries an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(P + "extra.FROM_URI");
        String toPath = intent.getStringExtra(P + "extra.TO_PATH");
        ArrayList<String> refusedTypes = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        boolean cancelled = false;
        // Cleared per download, so only a CANCEL received while this download runs can stop it.
        cancelledUri = null;
        send(new Intent(P + "FileDownloader.broadcast.DOWNLOADING"), uri, toPath);
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends in
            // the ERROR broadcast like a network failure.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(P + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any code other than 200 fails; for example, 404 gives the message "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            if (type != null && refusedTypes != null) {
                for (String refused : refusedTypes) {
                    // This is a prefix match, so a refused "text/html" also refuses "text/html;
                    // charset=utf-8"; the content type becomes the error message.
                    if (type.startsWith(refused)) {
                        throw new IOException(type);
                    }
                }
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The cancel check comes before each write, so the chunk just read is never
                    // written once a cancel is seen.
                    if (uri.equals(cancelledUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                // The partial file is deleted before CANCELLED is sent.
                file.delete();
                send(new Intent(P + "FileDownloader.broadcast.CANCELLED"), uri, toPath);
            } else {
                send(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)), uri, toPath);
            }
        } catch (IOException e) {
            file.delete();
            send(new Intent(P + "FileDownloader.broadcast.ERROR")
                    .putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.download_failed, uri, e.getMessage())), uri, toPath);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent intent, String uri, String toPath) {
        // Every broadcast gets the default category plus the source URI and target path, so each
        // broadcast can be matched to its request.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}

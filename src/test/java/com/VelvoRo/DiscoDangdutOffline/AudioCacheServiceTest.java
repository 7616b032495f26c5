/*
 * Each test starts a local HTTP server on a free port with three tracks: one that answers with
 * audio bytes, one that answers as an HTML page, and one that sends half its body and then waits
 * on the release latch. A fresh AudioCacheService is created and reached through its binder.
 * Commands go in through onStartCommand, the services it starts are run by hand on the test
 * thread, and the cache broadcasts they send are compared in order. Main-thread work only runs
 * when the test idles the main looper.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The offline cache through its service's intents and binder, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";
    /**
     * Arbitrary bytes; the tests only compare them back from the cached file.
     */
    private static final byte[] TRACK = "not really audio, but bytes to keep".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the slow track's second half until counted down, either by the cancel test or at
     * teardown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Counts requests for /track.mp3, so a second fetch of a cached track would show as 2.
     */
    private int downloads;

    @Before
    public void startServerAndService() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            downloads++;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // Length 0 makes the server send a chunked body, here an empty one, so the HTML type
            // is what sets this answer apart.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 131072 bytes but sends only 65536 first, so the client stays mid-download
            // until the latch is released.
            exchange.sendResponseHeaders(200, 2 * 65536);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[65536]);
            body.flush();
            try {
                release.await();
                body.write(new byte[65536]);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        start();
    }

    @After
    public void stopServer() {
        // Releasing first lets a handler still waiting on the latch finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private void start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds the service weakly; the controller keeps it alive for the test.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).service.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String uri) {
        // Actions and extras are built from the package prefix, e.g. …AudioCache.action.DOWNLOAD
        // with FROM_URI set to the track URL; every command uses startId 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true), 0, 1);
    }

    /** Plays the host: runs each service the cache service started and delivers their broadcasts. */
    private void runStartedServices() throws Exception {
        // Idling first delivers whatever the command posted, which may be what starts the first
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent synchronously on this thread. Idling afterwards
            // delivers its results, which may start further services; the loop keeps picking them
            // up until none remain.
            Robolectric.buildIntentService(type, next).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> cacheBroadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")
                    && !intent.getAction().endsWith("STATUS_CHANGE")) {
                seen.add(intent.getAction().replace(P + "AudioCache.broadcast.", ""));
            }
        }
        // Clearing makes each call report only what was sent since the previous one.
        shadowOf(app).clearBroadcastIntents();
        return seen;
    }

    private void download(String uri) throws Exception {
        command("DOWNLOAD", uri);
        // QUEUED is expected before any started service runs, so the command must set it
        // synchronously.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
        runStartedServices();
    }

    @Test
    public void downloadsATrackOnceAndKeepsIt() throws Exception {
        String uri = url("/track.mp3");
        download(uri);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), cacheBroadcasts());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        // The cached file name keeps the URL's .mp3 extension.
        assertTrue(service.getFilePath(uri).endsWith(".mp3"));
        assertEquals(new String(TRACK), new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));

        command("DOWNLOAD", uri);
        // A cached track starts no downloader and is not fetched again, which the request count of
        // 1 confirms.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("ALREADY_IN_CACHE"), cacheBroadcasts());
        assertEquals(1, downloads);
    }

    @Test
    public void aRefusedTypeOrAMissingFileEndsInError() throws Exception {
        // An HTML answer and a 404 for a path the server lacks must both end the same way and
        // leave no file behind.
        for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            download(uri);
            assertEquals(List.of("DOWNLOADING", "ERROR"), cacheBroadcasts());
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        // Called directly so the started FileDownloader intent can be run on a separate thread the
        // test controls.
        service.download(uri, false, false);
        Intent start = shadowOf(app).getNextStartedService();
        IntentService downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        // onHandleIntent is protected, so it is called by reflection. It runs on its own thread
        // because it blocks while the server holds the second half back.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(downloader, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, start)));
        worker.start();
        // Polls up to 500 times at 10 ms until the downloader reports DOWNLOADING, idling each
        // time so status updates posted from the worker are applied.
        for (int i = 0; i < 500 && service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel is delivered straight to the running downloader's onStartCommand while its
        // worker is still blocked in the read.
        downloader.onStartCommand(cancel, 0, 1);
        // Releasing the server lets the blocked read return, so the worker can act on the cancel
        // and end before join.
        release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download ends CANCELLED and is not cached.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so the delete completes within the
        // command and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = url("/track.mp3");
        download(uri);
        File file = new File(service.getFilePath(uri));
        // Discards the download's broadcasts so the next list holds only the delete's.
        cacheBroadcasts();

        command("DELETE", uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DELETED"), cacheBroadcasts());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the entry is still known but returns to READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));

        // A delete that ends after the service is gone still reports the file deleted.
        download(uri);
        command("DELETE", uri);
        // The service is destroyed before the looper runs the delete's result, and DELETED must
        // still arrive. The list also holds the second download's events, since nothing cleared
        // them in between.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "DELETED"), cacheBroadcasts());
        assertFalse(file.exists());
    }

    @Test
    public void switchingMapsSavesTheOldAndLoadsTheNew() throws Exception {
        String uri = url("/track.mp3");
        // Cache maps are named by file; the first switch only loads.
        service.switchCache("Audio203130_cache.dat");
        runStartedServices();
        assertEquals(List.of("LOADED"), cacheBroadcasts());
        download(uri);
        cacheBroadcasts();

        service.switchCache("Audio203132_cache.dat");
        runStartedServices();
        // Switching saves the current map before loading the next one, and the new map does not
        // hold the track.
        assertEquals(List.of("SAVED", "LOADED"), cacheBroadcasts());
        assertFalse(service.contains(uri));

        controller.destroy();
        // Runs whatever the destroy started, so the map is stored before a fresh service is built.
        runStartedServices();
        start();
        service.switchCache("Audio203130_cache.dat");
        runStartedServices();
        // Switching back on the new service restores the track from the stored map as downloaded.
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void theMapTellsStatusChangesAndSurvivesParcelling() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> told = new ArrayList<>();
        // The listener hears both plain status changes and those set together with an index, in
        // call order.
        map.setListener((path, status) -> told.add(path + " " + status));
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setItemStatusAt("b", 3, CacheItem.CacheState.PLAYING);
        assertEquals(List.of("a QUEUED", "b PLAYING"), told);
        map.setPath("a", map.createFilePath("http://host/a.ogg"));
        map.setComplete("a", true);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        // The parcel must be rewound before reading back what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertTrue(copy.isCached("a"));
        assertEquals(map.getFilePath("a"), copy.getFilePath("a"));
        // The index and status set through setItemStatusAt survive the round trip.
        assertEquals(3, copy.getItem("b").index);
        assertEquals(CacheItem.CacheState.PLAYING, copy.getStatus("b"));
        assertFalse(copy.contains("c"));
    }
}

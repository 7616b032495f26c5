/*
 * Each test creates AudioService from a START intent, takes it from its binder and gives it a
 * playlist built from the Audio203130 resource arrays. Broadcasts are then cleared, so every list
 * a test checks starts from its own commands. Commands go in as explicit intents through
 * onStartCommand, and time moves only when the test idles the main looper, so each assertion sees
 * the state at a known instant. The ringtone tests run SetRingtoneService synchronously against
 * the same playlist's items.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService bound and driven as the screens do it, and SetRingtoneService run as they start it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithAPlaylist() {
        // The host plays every track for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The same intent creates and binds the service, with player type 0.
        Intent bind = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).service.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio203130/playlist";
        playlist = builder.withResources(app, R.array.Audio203130_track_files, R.array.Audio203130_track_titles,
                R.array.Audio203130_track_descriptions, R.array.Audio203130_track_types).build();
        service.setPlaylist(playlist);
        // Starts at the first track without playing until a test asks.
        service.startIndex = 0;
        service.setAutoPlay(false);
        // Drops the setup's broadcasts so each test sees only its own.
        shadowOf(app).clearBroadcastIntents();
    }

    private void send(String action, int index) {
        // An explicit intent for the service; actions that take no track get index -1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs what is due; idle(0) runs only what
        // is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String name = intent.getAction().replace(P + "broadcast.", "");
            // Each label is the action without its prefix plus the first present of state,
            // now-playing text or error message; STATE_CHANGED with state Playing becomes
            // "STATE_CHANGED Playing".
            if (intent.hasExtra(P + "extra.STATE")) {
                name += " " + intent.getStringExtra(P + "extra.STATE");
            } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                name += " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                name += " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            seen.add(name);
        }
        shadowOf(app).clearBroadcastIntents();
        return seen;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        // Preparing is set synchronously by the command; everything after it waits for the looper.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(0);
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone 523 Hz",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals("Tone 523 Hz", service.getTitle());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        service.seekTo(500);
        idle(0);
        assertEquals(List.of("POSITION_CHANGED"), broadcasts());
        assertEquals(500, service.getPosition());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the current index after a pause resumes from 500 rather than restarting.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts());
        assertEquals(500, service.getPosition());

        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), broadcasts());
        // Stop resets the position and drops the track, so the title falls back to the no_track
        // text.
        assertEquals(0, service.getPosition());
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getTitle());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        send(service.getPlayAction(), 3);
        idle(0);
        // Index 3 is the last track. With repeat off, next stays there; with all tracks it wraps
        // to 0, and previous wraps back to 3.
        send(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        idle(0);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Two seconds is one whole track, so its end is reached: one-track repeat restarts it,
        // while repeat off stops.
        idle(2000);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(2000);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        // Any data source for track 2's URI now throws, so preparing it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("refused"));
        send(service.getPlayAction(), 2);
        List<String> seen = broadcasts();
        // The error broadcast is the last one sent and carries the user-facing text.
        assertEquals("ERROR Unable to play Downloadable track.", seen.get(seen.size() - 1));
        assertTrue(service.isStopped());
    }

    private List<String> setRingtone(AudioItem item, int type) {
        shadowOf(app).clearBroadcastIntents();
        // Built the way a screen starts the service, with the playlist's folder so asset paths
        // resolve under it.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // Runs onHandleIntent synchronously, so its single broadcast is present when the list is
        // read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<String> seen = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            seen.add(sent.getAction().replace(P + "SetRingtoneService.", ""));
        }
        return seen;
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() throws IOException {
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(List.of("RINGTONE_SET"), setRingtone(playlist.getItem(0), type));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // Track 0 is this asset, so the stored copy must match its bytes for each sound type.
            try (InputStream copy = app.getContentResolver().openInputStream(set);
                 InputStream asset = app.getAssets().open("Audio203130/tone1.wav")) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }

        // An asset that does not exist fails to open, giving ERROR.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
        assertEquals(List.of("ERROR"), setRingtone(missing, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setsARemoteTrackFromItsServer() throws IOException {
        byte[] track = "served track bytes".getBytes();
        // Uses a fixed port because track 2's URL in the playlist resources names this server and
        // path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18930), 0);
        server.createContext("/Audio203130/track3.mp3", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        try {
            for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
                assertEquals(List.of("RINGTONE_SET"), setRingtone(playlist.getItem(2), type));
                Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                try (InputStream copy = app.getContentResolver().openInputStream(set)) {
                    assertArrayEquals(track, copy.readAllBytes());
                }
            }
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, so the same item now gives ERROR.
        assertEquals(List.of("ERROR"), setRingtone(playlist.getItem(2), RingtoneManager.TYPE_RINGTONE));
    }
}

/*
 * Runs each audio screen's playlist manager directly with EXPAND, SAVE, LOAD and CANCEL intents.
 * Each manager is an IntentService found by name. The tests check which broadcasts the manager
 * sends, the STATUS it writes to shared preferences, and the static playlist it holds. The
 * constructor derives the manager class, the JSON file name and the resource array names from the
 * screen number, so one test body serves all five screens. run clears earlier broadcasts, calls
 * onHandleIntent on the test thread and strips the broadcast prefix, so assertions compare bare
 * action names. managerPlaylist reads or replaces the static playlist by reflection, which lets
 * each test start from an empty list carrying the screen's id.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's playlist manager, run with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";
    /**
     * Extra keys have no screen name in them and are the same for every manager, while actions,
     * broadcasts and preferences are named per screen.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * Each number N runs the whole class against screen Audio2031N; for example "30" gives
     * Audio203130 and the class Audio203130_PlaylistManager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2031{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"30"}, {"32"}, {"33"}, {"34"}, {"35"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final Class<? extends IntentService> manager;
    private final String file;

    public PlaylistManagerTest(String number) throws Exception {
        screen = "Audio2031" + number;
        // asSubclass throws at construction if the named class is not an IntentService, so a wrong
        // screen number fails before any test runs.
        manager = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
        file = screen + "_playlist.json";
    }

    private Intent intent(String action) {
        // Gives an action such as Audio203130.PlaylistManager.action.LOAD under the package
        // prefix, and the explicit component sends it to this screen's manager class.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private int array(String name) throws Exception {
        // Reads the static int field R.array.<screen>_track_<name> by reflection, for example
        // Audio203132_track_titles, and returns that resource id.
        return R.array.class.getField(screen + "_track_" + name).getInt(null);
    }

    /**
     * With SAVE_AFTER_EXPANDING true, a successful expand also writes the file, so PLAYLIST_SAVED
     * follows PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(boolean save) throws Exception {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent loadIntent(String fileName, long maxAge) {
        // MAX_AGE_MILLISECS is the oldest a saved file may be and still load; the tests use one
        // day, 1 ms and 0.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the intent as the host does, and returns the actions the manager broadcast. */
    private List<String> run(Intent intent) {
        // Each call builds a new service that is created but never started, so only static state,
        // preferences and files carry over from one run to the next.
        return run(Robolectric.buildIntentService(manager, intent).create().get(), intent);
    }

    private List<String> run(IntentService service, Intent intent) {
        // Earlier broadcasts are cleared first, so the list returned holds only what this intent
        // sent.
        shadowOf(app).clearBroadcastIntents();
        // onHandleIntent is protected, so it is reached by reflection; it runs synchronously here
        // rather than on the service's worker thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Strips the per-screen broadcast prefix, so a full action ending in
            // .PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
            actions.add(sent.getAction().replace(P + screen + ".PlaylistManager.broadcast.", ""));
        }
        return actions;
    }

    private String status() {
        // STATUS is read from the preferences file named after this screen's manager, opened in
        // mode 0 (private); the result is null if nothing was written.
        return app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The manager's static playlist, under the name that manager gives it. */
    private Playlist managerPlaylist(Playlist toSet) throws Exception {
        // Finds the accessor by signature, not by name: a static method taking one Playlist is the
        // setter, and a static method taking nothing and returning a Playlist is the getter. If
        // several match, the first one getDeclaredMethods lists is used.
        for (Method method : manager.getDeclaredMethods()) {
            boolean setter = method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class;
            boolean getter = method.getParameterCount() == 0 && method.getReturnType() == Playlist.class;
            if (Modifier.isStatic(method.getModifiers()) && (toSet != null ? setter : getter)) {
                method.setAccessible(true);
                // When setting, the call returns whatever the setter returns, cast to Playlist;
                // the callers that set ignore it.
                return (Playlist) method.invoke(null, toSet == null ? new Object[0] : new Object[] {toSet});
            }
        }
        throw new AssertionError("no static playlist accessor");
    }

    private Playlist screensEmptyPlaylist() {
        // A playlist with only its id set and no tracks, so a later test can tell whether the
        // manager kept or replaced it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist";
        return builder.build();
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsItBack() throws Exception {
        managerPlaylist(screensEmptyPlaylist());
        // Expanding with save on must send exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent(true)));
        Playlist expanded = managerPlaylist(null);
        assertEquals(screen + "/playlist", expanded.id);
        // The test compares exactly four titles, so every screen's titles array must hold four
        // entries for this check to pass.
        assertEquals(Arrays.asList(app.getResources().getStringArray(array("titles"))),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title,
                        expanded.getItem(2).title, expanded.getItem(3).title));
        assertEquals("SAVED", status());

        File saved = app.getFileStreamPath(file);
        // The saved file is deleted first, so the SAVE action must write it again from the static
        // playlist.
        assertTrue(saved.delete());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        assertTrue(saved.exists());

        managerPlaylist(screensEmptyPlaylist());
        // 86400000 ms is one day, so the file just written counts as fresh.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent(file, 86400000L)));
        assertEquals("FRESH", status());
        Playlist loaded = managerPlaylist(null);
        // matches compares the tracks as well as the key, so the loaded list must equal the
        // expanded one and not merely share its id.
        assertTrue(loaded.matches(expanded));
        assertEquals("tone1.wav", loaded.getItem(0).uri);
        assertTrue(loaded.getItem(3).source.isLive());
    }

    @Test
    public void loadsThatFindNoUsableListSayWhy() throws Exception {
        managerPlaylist(screensEmptyPlaylist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        // The 5 ms sleep against a 1 ms maximum age makes sure the file is too old, which gives
        // STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(loadIntent(file, 1)));
        assertEquals("STALE", status());

        // A missing file gives NOT_FOUND with the same broadcast as a stale one, so only STATUS
        // tells the two cases apart.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(loadIntent("missing.json", 0)));
        assertEquals("NOT_FOUND", status());

        // An empty file name ends in the ERROR broadcast instead of PLAYLIST_NOT_LOADED, although
        // its status is the same one the truncated file gets below.
        assertEquals(Arrays.asList("ERROR"), run(loadIntent("", 0)));
        assertEquals("ERROR_LOADING", status());

        // Writes a truncated JSON document, so the load fails while parsing rather than while
        // opening the file.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"id\": ".getBytes());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(loadIntent("broken.json", 0)));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void anExpandAfterCancelEndsCancelledWithOneError() throws Exception {
        managerPlaylist(screensEmptyPlaylist());
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        // The CANCEL goes through onStartCommand before EXPAND is handled, and the expand that
        // follows must end with one ERROR and no saved file.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR"), run(service, expandIntent(true)));
        assertEquals("CANCELLED_EXPANDING", status());
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void aCancelWhileExpandingDropsTheNewList() throws Exception {
        Playlist empty = screensEmptyPlaylist();
        managerPlaylist(empty);
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        int files = array("files");
        // The cancel comes while the manager reads the arrays, after its expander exists.
        ReflectionHelpers.setField(service, "mBase", new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources res = app.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Only the files array fires the cancel, so it arrives partway through the
                        // expand.
                        if (id == files) {
                            service.onStartCommand(intent("CANCEL"), 0, 2);
                        }
                        return super.getStringArray(id);
                    }
                };
            }
        });
        assertEquals(Arrays.asList("ERROR"), run(service, expandIntent(true)));
        assertEquals("CANCELLED_EXPANDING", status());
        // assertSame requires that the static playlist is still the very instance set before, so a
        // cancelled expand never publishes its list.
        assertSame(empty, managerPlaylist(null));
        assertFalse(app.getFileStreamPath(file).exists());
    }
}

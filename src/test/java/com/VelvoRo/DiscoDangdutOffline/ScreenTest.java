/*
 * Drives each of the five audio screens through ScreenHost. A screen is opened from its dashboard
 * entry and then worked by tapping rows and buttons, toolbar menu items, context menu entries and
 * dialog buttons. host.pump runs after each action so service starts and broadcasts are served.
 * Assertions read the screen's views, the shared AudioService's state, the latest toast or dialog,
 * and the broadcast actions under a given prefix. The constructor finds the screen's title string
 * and track titles by reflection from its name, so each test is written once for every screen.
 * Tests that need a station page use a local HttpServer, which stopServer stops after each test.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The jobs of the audio screens, each screen opened from its dashboard entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String P = ScreenHost.P;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name must have resources named <name>_activity_title and <name>_track_*, which the
        // constructor and several tests look up.
        return Arrays.asList(new Object[][] {{"Audio203130"}, {"Audio203132"}, {"Audio203133"}, {"Audio203134"}, {"Audio203135"}});
    }

    private final String screen;
    private final int title;
    private final String[] titles;
    /**
     * JUnit makes a new instance for every test, so each test gets its own host and services.
     */
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    private Activity activity;

    public ScreenTest(String screen) throws Exception {
        this.screen = screen;
        title = R.string.class.getField(screen + "_activity_title").getInt(null);
        titles = host.app.getResources().getStringArray(R.array.class.getField(screen + "_track_titles").getInt(null));
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stops without delay so the fixed port is free for the next test that binds it.
            server.stop(0);
        }
    }

    private void open() {
        activity = host.open(title);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a parent window the list is never laid out, so it is measured and laid out by
        // hand at 480x800; only rows bound by this pass have view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and this
        // line then throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The pump after the click serves the services that the click starts.
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // performIdentifierAction sends the item to the screen's options handler, just as a tap on
        // the toolbar entry would.
        toolbar.getMenu().performIdentifierAction(id, 0);
        host.pump();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void trackMenu(int position, int entry) {
        // pick only selects the entry; the pump runs whatever the selection starts.
        pick(position, entry);
        host.pump();
    }

    private void pick(int position, int entry) {
        // A new ContextMenuBuilder filled by the row's own createContextMenu holds exactly the
        // entries the screen offers for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their exact title text.
            if (activity.getString(entry).contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(entry));
    }

    private void play(int position) {
        row(position).performClick();
        host.pump();
    }

    private void idle(long millis) {
        // idleFor advances the main looper's clock and runs delayed posts that come due in that
        // time, such as progress updates and the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns, in send order, the actions of all broadcasts since the last clear that begin with
     * prefix, each with the prefix cut off.
     */
    private List<String> sent(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    @Test
    public void showsTheTrackListExpandedFirstAndLoadedNext() {
        open();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowText(0, R.id.track_row_title));
        String manager = P + screen + ".PlaylistManager.broadcast.";
        // On the first open there is no saved file: the load fails, then the arrays are expanded
        // and the result saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent(manager));
        host.close();

        // Cleared so that the second open's broadcasts start with its own load.
        shadowOf(host.app).clearBroadcastIntents();
        open();
        assertEquals(titles[3], rowText(3, R.id.track_row_title));
        // The second open loads the file the first one saved.
        assertEquals("PLAYLIST_LOADED", sent(manager).get(0));
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        play(1);
        assertEquals(titles[1], text(R.id.track_title));
        // The playing row reads Playing and the other rows stay blank.
        assertEquals("Playing", rowText(1, R.id.track_row_state));
        assertEquals("", rowText(0, R.id.track_row_state));
        // After 1100 ms of the two-second track, the progress must be past 1000.
        idle(1100);
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // The 2000 ms duration is shown as 0:02.
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void pausesAndPlaysAgain() {
        open();
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, play is shown and pause hidden; playing again reverses them.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopsFromTheMenuAndTheButton() {
        open();
        play(0);
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping resets the current time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        play(0);
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void previousAndNextMoveTheListOrThePlayer() {
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(host.app);
        other.id = "Other/playlist";
        // The player is given a list with another id, so this screen's list is not the one
        // playing.
        host.audioService.setPlaylist(other.withResources(host.app, R.array.Audio203130_track_files,
                R.array.Audio203130_track_titles, R.array.Audio203130_track_descriptions,
                R.array.Audio203130_track_types).build());
        open();
        // The player holds another list, so the buttons move this list's cursor.
        click(R.id.next);
        // next from no current track (-1) selects row 0 and marks it Stopped without starting
        // playback.
        assertEquals("Stopped", rowText(0, R.id.track_row_state));
        click(R.id.next);
        assertEquals("Stopped", rowText(1, R.id.track_row_state));
        click(R.id.prev);
        assertEquals("Stopped", rowText(0, R.id.track_row_state));

        // Once a row of this list plays, the player holds this list, and next and prev change the
        // playing track instead.
        play(1);
        click(R.id.next);
        assertEquals(titles[2], host.audioService.getTitle());
        click(R.id.prev);
        assertEquals(titles[1], host.audioService.getTitle());
    }

    @Test
    public void seeksByDragging() {
        open();
        play(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.pump();
        assertEquals(1500, host.audioService.getPosition());
        // 1500 ms is shown as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theTimeBlinksWhilePaused() {
        open();
        play(0);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // The time is hidden after the first 500 ms and shown again after the second.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        click(R.id.play);
        // After playing resumes, the time stays visible.
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleTogglesAndIsRemembered() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // With repeat set to all, next keeps moving wherever in the shuffled order track 0 falls.
        menu(R.id.repeat_mode_all);

        // Reopened, the list plays every track in a shuffled order; list order only by chance.
        List<Integer> played;
        int tries = 0;
        do {
            host.close();
            open();
            play(0);
            // Collects the player's indices from play(0) and three next taps.
            played = new ArrayList<>(List.of(host.audioService.getPlaylist().getCurrentIndex()));
            for (int i = 0; i < 3; i++) {
                click(R.id.next);
                played.add(host.audioService.getPlaylist().getCurrentIndex());
            }
        } while (played.equals(List.of(0, 1, 2, 3)) && ++tries < 12);
        // Four distinct indices mean each track played once.
        assertEquals(4, new HashSet<>(played).size());
        assertNotEquals(List.of(0, 1, 2, 3), played);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // The menu entry turns shuffle on, so the next indicator tap turns it off again.
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesOffOneAll() {
        open();
        play(0);
        // The indicator cycles the repeat mode from off to one track, then all tracks, then off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu sets all tracks directly, and the next tap goes from all back to off.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoForAnAssetTrack() throws Exception {
        open();
        // The asset's start offset within the package identifies it, because the retriever is
        // given a file descriptor rather than a path.
        long offset = host.app.getAssets().openFd(screen + "/tone1.wav").getStartOffset();
        // Any file-descriptor data source is keyed as asset@ plus its start offset, so metadata
        // can be registered for this one asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        trackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], dialogText(R.id.title_text));
        assertEquals("Rhoma", dialogText(R.id.artist_text));
        assertEquals("1977", dialogText(R.id.year_text));
        // No album is registered, so the album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        // The description comes from the screen's descriptions array, not from the metadata.
        assertEquals(host.app.getResources().getStringArray(
                R.array.class.getField(screen + "_track_descriptions").getInt(null))[0], dialogText(R.id.description_text));
    }

    @Test
    public void anAssetLookupOutlivesARecreateBeforeTheListIsBack() {
        open();
        // Selects track info without pumping, so the lookup has begun but nothing has been served
        // when the screen is recreated.
        pick(0, R.string.audio_context_menu_track_info);
        host.screen.recreate();
        activity = host.screen.get();
        // Android shows the progress dialog again, before the list comes back from the manager.
        activity.showDialog(3);
        host.pump();
        // The list must come back in full after the recreate.
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    @Test
    public void showsStationLinesForALiveStream() throws IOException {
        // The test expects the stream track in row 3 to read its station page from this local
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18930), 0);
        server.createContext("/7.html", exchange -> {
            // A station line whose fields show up in the assertion below as 12 listeners, peak 30,
            // maximum 100, 9 unique, 128 kbps and the station name.
            byte[] page = "<html><body>12,1,30,100,9,128,Dangdut Hits</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        open();
        trackMenu(3, R.string.audio_context_menu_track_info);
        // The station name is added under the track title after a blank line.
        assertEquals(titles[3] + "\n\nDangdut Hits", dialogText(R.id.title_text));
        assertEquals("Stream is online\n12 listeners (9 unique)\nPeak: 30 listeners\n"
                + "Maximum: 100 listeners\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoPathsWhenTheLookupFails() {
        open();
        // No server answers: the stream is recorded as failed, and shown without station lines.
        trackMenu(3, R.string.audio_context_menu_track_info);
        // With no server, the station lines are hidden and the title is shown alone.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(titles[3], dialogText(R.id.title_text));

        activity.showDialog(3);
        host.pump();
        // Showing the same dialog again after the failed lookup ends in this toast.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid; MODE_ERRORED means the screen must
        // ask for it first.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        trackMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.write_settings_permission_request), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the system screen for managing write settings, expecting a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The settings permission is now allowed, and storage is flagged to show a rationale, so
        // coming back from settings must show the storage dialog.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(activity.getString(R.string.file_save_permission_request), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The storage request must use request code 1, which is passed back by hand below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand because nothing in the test answers the permission
        // request.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        // With both permissions held, the ringtone job runs and broadcasts once.
        assertEquals(List.of("RINGTONE_SET"), sent(P + "SetRingtoneService."));

        trackMenu(1, R.string.audio_context_menu_notification_sound);
        trackMenu(1, R.string.audio_context_menu_alarm_sound);
        // Now that both permissions are held, notification and alarm go straight through with one
        // broadcast each, three in all.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), sent(P + "SetRingtoneService."));
    }

    @Test
    public void refusesALiveStreamNoStorageAndNoTelephony() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        trackMenu(3, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast naming the kind of sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Unmounted storage gives its own refusal toast; the mounted state is restored right
        // after.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        trackMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without telephony, the ringtone entry is left out of the context menu.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(activity.getString(R.string.audio_context_menu_ringtone).contentEquals(menu.getItem(i).getTitle()));
        }
        // None of the refusals sent a SetRingtoneService broadcast.
        assertTrue(sent(P + "SetRingtoneService.").isEmpty());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        trackMenu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a track sends only the listening-to text with its title.
        assertEquals(activity.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        play(2);
        menu(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        // Sharing from the toolbar while a track plays adds the current item's uri after the text.
        assertEquals(activity.getString(R.string.listening_to, titles[2]) + " "
                + host.audioService.getCurrentItem().uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheNewListAndKeepsTheTrack() {
        open();
        play(1);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        shadowOf(host.app).clearBroadcastIntents();
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // Only the main looper runs here, so the manager has not answered yet and the refresh
        // spinner is still the item's action view.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        // Pumping runs the manager, and the spinner is removed once the new list arrives.
        host.pump();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertTrue(sent(P + screen + ".PlaylistManager.broadcast.").contains("PLAYLIST_EXPANDED"));
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // The playing track keeps its state after the list is replaced, and next continues from
        // it.
        assertEquals("Playing", rowText(1, R.id.track_row_state));
        click(R.id.next);
        assertEquals(titles[2], host.audioService.getTitle());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheDashboard() {
        open();
        // The toolbar's Up arrow reaches the screen as the home item.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts the dashboard activity.
        assertEquals(AndromoDashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheMenu() {
        open();
        menu(R.id.about);
        // The About entry starts the about screen.
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

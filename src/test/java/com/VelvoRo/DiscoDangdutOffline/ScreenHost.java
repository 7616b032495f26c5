/*
 * Stands in for the Android host around the screens. It creates the audio and cache services once
 * and wires binding so a screen's bindService reaches those same instances. It opens a screen by
 * tapping its dashboard entry and building the activity from the intent that tap starts. pump
 * drains the main looper and serves each queued service start, because started services run only
 * when pump serves them. Tests therefore pump after every action. close runs the screen through
 * pause, stop and destroy, then pumps whatever those steps start.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part for the screens: opens them from the dashboard, binds the app's services
 * and runs the services the app starts.
 */
final class ScreenHost {
    static final String P = "com.VelvoRo.DiscoDangdutOffline.";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * The controller of the open screen; each open replaces it, and close and recreate act on it.
     */
    ActivityController<? extends Activity> screen;

    ScreenHost() {
        // Every track plays for two seconds; background tasks run as they are started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is mounted by default; a test that unmounts it sets it back itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player is bound through its play action, so only a bind intent with that action and
        // component reaches this binder.
        bindable(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        bindable(new Intent(app, AudioCacheService.class), cacheService);
    }

    /** The service that binding with this intent reaches. */
    private void bindable(Intent intent, Service service) {
        // The binder comes from one onBind call made at construction, so every later bind gets
        // that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Taps the dashboard entry with this title and brings up the screen it starts. */
    Activity open(int title) {
        AndromoDashboardActivity dashboard = Robolectric.setupActivity(AndromoDashboardActivity.class);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Titles are compared with the list items, so the items must be the title strings; if
            // nothing matches, no row is clicked and the next line throws.
            if (app.getString(title).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        try {
            // setup runs create, start, postCreate, resume and visible, so the screen is fully
            // shown before pump serves what it started.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        pump();
        return screen.get();
    }

    /** Leaves the screen as a user does, so it stops and is destroyed. */
    void close() {
        // Goes through pause and stop before destroy, the way a user leaving the screen does.
        screen.pause().stop().destroy();
        pump();
    }

    /**
     * Lets the main thread run and serves every service start until none is left. Robolectric
     * lists bind intents among the started ones; a bind starts nothing: it is the intent just
     * served bound again, the cache service's intent without action, or the player's START
     * without a track.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent previous = null;
        // Each started intent is taken from the queue once; previous keeps the last one served so
        // an immediate repeat of it can be spotted by reference.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; previous = next) {
            String name = next.getComponent().getClassName();
            if (next == previous || next.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || audioService.getPlayAction().equals(next.getAction()) && !next.hasExtra(P + "extra.TRACK_INDEX")) {
                continue;
            }
            if (name.equals(AudioService.class.getName())) {
                // Starts go to the shared instances with start id 1, so service state lasts across
                // starts and across screens opened by this host.
                audioService.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(next, 0, 1);
            } else {
                try {
                    // Any other component is taken to be an IntentService, such as a playlist
                    // manager, built new for each start and run synchronously with the intent.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each start lets its broadcasts and posted work reach the screen before
            // the next start is served.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

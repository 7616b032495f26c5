/*
 * Exercises the dashboard screen under Robolectric. The store entry is the list's last row and
 * must open a VIEW intent whose link depends on which URI scheme a registered viewer accepts. The
 * About menu item must open the about screen with its fixed texts, and that screen must close
 * through the home item. addViewer runs before tapStoreEntry, so each test chooses the link the
 * dashboard can start.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake activity in the shadow package manager that answers ACTION_VIEW with the
     * default category for one URI scheme, so a link of that scheme resolves to an activity.
     */
    private void addViewer(String scheme) {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String tapStoreEntry() {
        AndromoDashboardActivity dashboard = Robolectric.setupActivity(AndromoDashboardActivity.class);
        // With checkActivities(true), startActivity throws for any intent that no registered
        // activity resolves, so only a link some viewer accepts can be started.
        shadowOf(app).checkActivities(true);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        // The store entry is taken to be the last row, so a list of n rows taps position n - 1.
        int store = list.getCount() - 1;
        list.performItemClick(null, store, store);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void storeEntryOpensThePlayLink() {
        addViewer("market");
        // Only a market viewer exists, so the expected data is the market link for this package.
        assertEquals("market://details?id=com.VelvoRo.DiscoDangdutOffline", tapStoreEntry());
    }

    @Test
    public void storeEntryFallsBackToTheWebPage() {
        addViewer("http");
        // With only an http viewer, the market link does not resolve and the web page link is
        // expected instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.VelvoRo.DiscoDangdutOffline",
                tapStoreEntry());
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsItsTexts() {
        AndromoDashboardActivity dashboard = Robolectric.setupActivity(AndromoDashboardActivity.class);
        shadowOf(dashboard).clickMenuItem(R.id.about);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();

        assertEquals("About Disco Dangdut Offline", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about.findViewById(R.id.app_version)));
        assertEquals("Developed by Sample Studio", text(about.findViewById(R.id.app_developer)));
        assertEquals("Build 5.0.8/428", text(about.findViewById(R.id.build_version)));
        assertEquals("Copyright 2017", text(about.findViewById(R.id.copyright)));

        // The home item stands for the Up arrow, and selecting it must finish the about screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(true, about.isFinishing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

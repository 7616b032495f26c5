/*
 * Supplies the shared onCreate of the app's screens. It calls the subclass's setContentView, then,
 * when the toolbar is enabled and the layout has one, installs it as the action bar and shows Up
 * only if isParentReachable allows it. The menu gets an About item that opens the about screen. Up
 * tries getParentClassNamesArray in order, starts the first class that loads with CLEAR_TOP and
 * finishes this screen. Subclasses override the hook methods to turn these features on; by default
 * there are no parents, so Up stays hidden.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass's layout, its toolbar as the action bar, Up to the parent
 * screen and the common About menu item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent can be reached with Up: a parent class of this build. */
    public static class ParentHelper {
        /** The style names the caller's theme family; every style reaches its parent the same way. */
        public boolean isReachable(Context context, String style) {
            // Only this app's screens carry a parent list, so any other context counts as having
            // no reachable parent.
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            // The style argument is never consulted; the answer depends only on whether at least
            // one listed parent class loads, and an empty array gives false.
            for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next parent
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below would find
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without this view keeps whatever action bar the theme gives, and Up is then
            // not set here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Sets the subclass's layout, inside onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the parent screens, tried in order for Up. */
    public String[] getParentClassNamesArray() {
        // Empty by default, so Up has nowhere to go unless a subclass lists parents.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with a toolbar colour swatch; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int headingColor) {
    }

    /** Adds the common items; the screens pass false for showSettings, and no settings screen exists. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Up is handled here only when isParentReachable allows it; otherwise the item falls
        // through to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    // CLEAR_TOP reuses a parent already in the back stack and drops the screens
                    // above it, rather than stacking a new copy.
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next parent
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

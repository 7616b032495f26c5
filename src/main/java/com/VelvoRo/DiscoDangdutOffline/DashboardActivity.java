/*
 * Fixes the content view to the dashboard layout for every subclass, through the base class's
 * setContentView hook.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * A screen whose layout is a list of the app's screens under the toolbar.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_layout);
    }
}

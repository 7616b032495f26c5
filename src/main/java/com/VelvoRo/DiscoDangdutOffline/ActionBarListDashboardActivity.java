package com.VelvoRo.DiscoDangdutOffline;

import android.widget.AdapterView;

/**
 * Base class for dashboard activities that handle list item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}

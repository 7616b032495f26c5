package com.VelvoRo.DiscoDangdutOffline;

import android.widget.AdapterView;

/**
 * Base class for activities that handle list item clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}

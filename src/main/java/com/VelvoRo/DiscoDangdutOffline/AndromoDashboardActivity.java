/*
 * Builds the launcher list from TITLES, whose first entries match SCREENS by position and whose
 * last entry is the store link. A tap on a screen row shows the interstitial and hands it the
 * start of that screen as its action. A tap past the screens runs the store link's intent
 * directly, with no interstitial.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and the store link, and opens the one tapped.
 */
public class AndromoDashboardActivity extends ActionBarListDashboardActivity {
    // The screens in list order; the store link follows them.
    private static final Class<?>[] SCREENS = {Audio203130.class, Audio203132.class, Audio203133.class,
            Audio203134.class, Audio203135.class};
    /**
     * One entry longer than SCREENS: positions 0 to 4 open screens, and position 5, the extra last
     * title, is the store link.
     */
    private static final int[] TITLES = {R.string.Audio203130_activity_title, R.string.Audio203132_activity_title,
            R.string.Audio203133_activity_title, R.string.Audio203134_activity_title,
            R.string.Audio203135_activity_title, R.string.Market139975_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int title : TITLES) {
            adapter.add(getString(title));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 5 equals SCREENS.length, so it falls to the store branch; the two arrays must
        // stay in step when a screen is added.
        if (position < SCREENS.length) {
            final Intent intent = new Intent(this, SCREENS[position]);
            AdHelper.getInstance().getInterstitial().show(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
        } else {
            new Market139975().runIntent(this);
        }
    }
}

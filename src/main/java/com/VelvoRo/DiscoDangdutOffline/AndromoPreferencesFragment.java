/*
 * The final, empty onCreatePreferences loads no preference screen, and subclasses cannot override
 * it to add one.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}

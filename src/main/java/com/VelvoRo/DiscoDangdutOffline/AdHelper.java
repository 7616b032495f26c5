package com.VelvoRo.DiscoDangdutOffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, so every call returns at once and an action
 * passed to the interstitial runs straight away.
 */
public final class AdHelper {
    private static AdHelper instance;

    public static synchronized AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /** Would fill the screen's banner layout; no ad is shown. */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /** Would reload the ads when a screen restarts. */
    public static void reset() {
    }

    /** The ad episode is over. */
    public static void notifyAdFinished() {
    }
}

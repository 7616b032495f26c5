/*
 * Gives every screen one shared ad helper whose interstitial always reports that it is not ready
 * and not loaded, and whose displayAd always returns false. The static banner, reset and finish
 * calls do nothing. Screens get the helper through getInstance and pass their follow-up action to
 * the interstitial's show.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, so every call returns at once and an action
 * passed to the interstitial runs straight away.
 */
public final class AdHelper {
    /**
     * Created lazily by getInstance on first call and kept for the life of the process.
     */
    private static AdHelper instance;

    private final InterstitialHelperBase interstitial = new InterstitialHelperBase() {
        @Override
        protected boolean isReady(Activity activity) {
            return false;
        }

        @Override
        protected AdRunTiming getRunTiming() {
            return AdRunTiming.RUN_ON_CLOSED_OR_FAILED;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }

        @Override
        protected boolean displayAd(Activity activity) {
            return false;
        }
    };

    /**
     * Synchronized so two threads calling at once cannot each create their own instance.
     */
    public static synchronized AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /** The interstitial shown before a screen opens; it shows none, so the action runs. */
    public InterstitialHelperBase getInterstitial() {
        return interstitial;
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

/*
 * Holds one AppHelper, built when Holder is first used; the private constructor allows no other
 * instance.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * The app's shared helper, created once at start-up through its holder.
 */
public final class AppHelper {
    private AppHelper() {
    }

    public static final class Holder {
        public static final AppHelper INSTANCE = new AppHelper();
    }
}

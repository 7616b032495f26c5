/*
 * Holds one AppManager, built when Holder is first used; the private constructor allows no other
 * instance.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * The app's shared manager, created once at start-up through its holder.
 */
public final class AppManager {
    private AppManager() {
    }

    public static final class Holder {
        public static final AppManager INSTANCE = new AppManager();
    }
}

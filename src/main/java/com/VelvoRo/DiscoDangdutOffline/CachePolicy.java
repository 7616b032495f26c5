/*
 * Answers the cache questions with fixed values: each switch returns true on every call, so
 * callers' branches for a disabled switch never run in this build.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * The offline cache's switches, the same for the whole app.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Tracks may be downloaded for offline use. */
    public static boolean isEnabled() {
        return true;
    }

    /** A downloaded file stays marked as cached for as long as it exists. */
    public static boolean isAutoDeleteEnabled() {
        return true;
    }

    /** Downloads still queued when a screen syncs its list are started again. */
    public static boolean isRequeueEnabled() {
        return true;
    }
}

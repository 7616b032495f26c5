/*
 * Holds only the PlaylistCallback interface. The private constructor keeps the class from being
 * instantiated, so it serves just as a namespace for the lookups' callbacks.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * The callbacks through which the audio lookups report to their screen.
 */
public final class AudioTaskHost {
    private AudioTaskHost() {
    }

    /** Takes a live stream's station info; an error comes first, then the (empty) result. */
    public interface PlaylistCallback {
        void onResult(ShoutcastInfo info);

        /** The lookup of url failed: -1 when it could not be read, -3 when it is no status page. */
        void onError(String url, int code);
    }
}

/*
 * Has one method, so callers may pass a lambda.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * Takes the tags a file or asset lookup found, on the main thread; null when there were none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}

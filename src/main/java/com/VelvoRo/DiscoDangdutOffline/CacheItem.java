/*
 * A plain holder whose public fields callers read and write directly; a new item starts in NONE
 * with an empty path, index 0 and not complete.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * One source URI in the offline cache: its local file, its place in the playlist and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() returns this one shared instance every time, so writing its fields changes what
     * every caller of empty() sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded whole. */
    public boolean complete;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int index;

    public static CacheItem empty() {
        return EMPTY;
    }
}

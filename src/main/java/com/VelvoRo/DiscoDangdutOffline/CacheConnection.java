/*
 * Declares a cache keyed by each item's source path. Getters read an item's state and its local
 * and temporary paths, and setters change its status, index, local path or completeness. A
 * Listener set through setListener is told of status changes.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * The offline cache of audio files: for each source URI, its local file and download state.
 */
public interface CacheConnection {

    /** Told of each status change of an item. */
    interface Listener {
        void onStatusChanged(String path, CacheItem.CacheState status);
    }

    CacheItem getItem(String filePath);

    String getCachePath();

    void setListener(Listener listener);

    void setItemIndex(String path, int index);

    void setItemStatusAt(String path, int index, CacheItem.CacheState state);

    void setStatus(String path, CacheItem.CacheState status);

    void setPath(String path, String localPath);

    void setComplete(String path, boolean complete);

    boolean contains(String path);

    boolean isCached(String path);

    CacheItem.CacheState getStatus(String filePath);

    String getFilePath(String filePath);

    String getTempPath(String filePath);

    String createFilePath(String filePath);
}

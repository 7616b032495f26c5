/*
 * Loading, expanding and saving each have a running state and end states; only loading and
 * expanding can be cancelled.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * The state of a playlist manager's last job, stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

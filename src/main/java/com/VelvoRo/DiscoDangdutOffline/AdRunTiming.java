/*
 * Choices for when an interstitial's action runs against its ad showing, closing or failing.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * Stand-in for the ad service's timing of an interstitial's action against the ad.
 */
public enum AdRunTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}

/*
 * Has one constant, so STREAM is the only mode that can be picked.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}

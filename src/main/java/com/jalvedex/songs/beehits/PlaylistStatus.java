/*
 * States a playlist moves through while loading, expanding and saving, with running, finished,
 * error and cancelled outcomes.
 */
package com.jalvedex.songs.beehits;

/**
 * What the playlist manager last did, as it stores it.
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

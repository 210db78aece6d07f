/*
 * Values the playlist work moves through: loading, expanding and saving each have running,
 * finished and failure states.
 */
package com.valrelio.roro;

/**
 * The state of the playlist work, persisted by the PlaylistManager.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

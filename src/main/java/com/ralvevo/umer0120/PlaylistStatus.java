/*
 * Lists playlist states for loading, expanding and saving; only saving lacks a cancelled state.
 */
package com.ralvevo.umer0120;

/**
 * What the playlist manager is doing, or last did.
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

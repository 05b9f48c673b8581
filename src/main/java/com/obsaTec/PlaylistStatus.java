/*
 * Plain enum constants: a stage under way (LOADING, EXPANDING, SAVING) and the outcomes each of
 * those stages can end in.
 */
package com.obsaTec;

/**
 * The statuses the playlist managers store in their preferences and broadcast, one per step of
 * LOAD, EXPAND and SAVE.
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

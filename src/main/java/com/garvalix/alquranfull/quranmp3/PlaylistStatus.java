/*
 * States of a manager's load, expand and save steps, plus UNKNOWN. Since stored names are parsed
 * with valueOf, renaming a constant breaks reading values already stored.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The names are stored in the
 * manager's preferences and sent in its broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

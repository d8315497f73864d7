package com.zalvador.songs.lasthits;

/**
 * Status of the last playlist manager operation, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant breaks values already saved.
     */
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

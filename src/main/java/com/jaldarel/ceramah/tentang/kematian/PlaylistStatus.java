package com.jaldarel.ceramah.tentang.kematian;

/**
 * Status of a playlist manager; its name() is kept in the manager's preferences and sent as the
 * STATUS extra, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so renaming or removing a constant breaks valueOf on values already
     * saved.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

package lanlabex.psalms.app;

/**
 * Where a PlaylistManager's LOAD, EXPAND or SAVE stands. The names are stored in preferences and
 * sent in broadcasts, so they are fixed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}

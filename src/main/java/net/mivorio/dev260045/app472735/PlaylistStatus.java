package net.mivorio.dev260045.app472735;

/**
 * What a playlist manager last did or is doing. Each manager keeps the name of its status in its
 * shared preferences, so screens can read it without the service.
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

package com.obtano.guccigangremix;

/**
 * What a playlist manager is doing, or last did, with its playlist. The managers keep the name in
 * their shared preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}

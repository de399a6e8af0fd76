/*
 * Constants naming the stages of loading, expanding and saving a playlist, each with its
 * in-progress, success, failure and cancelled values.
 */
package com.mivorio.dev516441.app488490;

/**
 * The state of a station's playlist manager, kept in its SharedPreferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus
{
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

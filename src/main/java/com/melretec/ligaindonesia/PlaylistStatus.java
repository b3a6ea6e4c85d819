package com.melretec.ligaindonesia;

/**
 * Progress of a playlist manager's job (load, expand, save), kept in its shared preferences and
 * sent with its broadcasts by name.
 */
public enum PlaylistStatus
{
	/**
	 * Names are stored and broadcast, so renaming a constant breaks values already saved.
	 */
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	NOT_FOUND,
	STALE,
	FRESH,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

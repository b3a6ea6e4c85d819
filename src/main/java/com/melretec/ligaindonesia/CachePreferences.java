package com.melretec.ligaindonesia;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * CachePreferences reads the audio cache settings from the app's default shared preferences.
 */
public final class CachePreferences
{
	private CachePreferences()
	{
	}

	/**
	 * @return True when remote files may be downloaded into the cache (the default).
	 */
	public static boolean isAllowed()
	{
		// A key not stored yet gives the default. The key strings must match those the settings
		// are stored under.
		return preferences().getBoolean("audio_cache_allowed", true);
	}

	/**
	 * Read by the screens' cache refresh task: when true, a file marked as downloaded keeps its mark
	 * while its local file exists; when false, every mark is cleared. True by default, so that
	 * downloaded files are played from the cache.
	 */
	public static boolean getDeleteDownloaded()
	{
		return preferences().getBoolean("audio_cache_delete_downloaded", true);
	}

	/**
	 * Read by the screens' cache refresh task: when true, downloads left queued are requested again.
	 * False by default.
	 */
	public static boolean getCancelQueued()
	{
		return preferences().getBoolean("audio_cache_cancel_queued", false);
	}

	private static SharedPreferences preferences()
	{
		// Reads through the application context, so it needs no screen. Each call reads the
		// current value, so a changed setting counts from the next read.
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
	}
}

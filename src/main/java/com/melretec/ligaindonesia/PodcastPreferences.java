package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * PodcastPreferences reads the audio settings from the app's default shared preferences.
 */
public final class PodcastPreferences
{
	private static final String PLAYER_MODE = "player_mode";
	
	private PodcastPreferences()
	{
	}
	
	/**
	 * The player mode stored under "player_mode", STREAM when none is stored.
	 */
	public static PlayerMode getPlayerMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf throws IllegalArgumentException when the stored text is not exactly a PlayerMode
		// name, for example after a constant is renamed.
		return PlayerMode.valueOf(prefs.getString(PLAYER_MODE, PlayerMode.STREAM.name()));
	}
}

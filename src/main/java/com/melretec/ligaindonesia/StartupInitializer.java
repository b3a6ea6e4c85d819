package com.melretec.ligaindonesia;

import android.content.Context;

/**
 * The start-up step that AndromoApplication runs between making the shared services and the
 * shared managers.
 */
public final class StartupInitializer
{
	/**
	 * Holds only a static method, so it is never instantiated.
	 */
	private StartupInitializer()
	{
	}

	/**
	 * Runs the start-up step. Nothing in this app needs work at this point, so it does nothing.
	 */
	public static void init(Context context)
	{
	}
}

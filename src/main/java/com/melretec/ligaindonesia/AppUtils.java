package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppUtils
{
	/**
	 * Holds only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private AppUtils()
	{
	}

	/**
	 * The app's version name from its manifest.
	 */
	public static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}

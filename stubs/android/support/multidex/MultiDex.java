// Stand-in for android.support.multidex.MultiDex of the Android support library. On API 21 and
// later the runtime loads every dex file of the app itself, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex
{
	private MultiDex()
	{
	}

	public static void install(Context context)
	{
		// Nothing to do: the platform (API 21+) already loads secondary dex files.
	}
}

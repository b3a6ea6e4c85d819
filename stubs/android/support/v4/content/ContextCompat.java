// Stand-in for android.support.v4.content.ContextCompat of the Android support library: the
// called helper, done by the framework (API 23+).
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat
{
	private ContextCompat()
	{
	}

	public static int checkSelfPermission(Context context, String permission)
	{
		// Needs API 23 here, unlike the support library.
		return context.checkSelfPermission(permission);
	}
}

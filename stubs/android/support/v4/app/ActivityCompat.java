// Stand-in for android.support.v4.app.ActivityCompat of the Android support library: the called
// runtime-permission helpers, done by the framework Activity (API 23+).
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat
{
	private ActivityCompat()
	{
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		// Needs API 23 here; the support library gives false below it.
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}

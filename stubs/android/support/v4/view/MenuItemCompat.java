// Stand-in for android.support.v4.view.MenuItemCompat of the Android support library: the two
// called setActionView forms, done by the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat
{
	private MenuItemCompat()
	{
	}

	public static MenuItem setActionView(MenuItem item, View view)
	{
		return item.setActionView(view);
	}

	public static MenuItem setActionView(MenuItem item, int resId)
	{
		return item.setActionView(resId);
	}
}

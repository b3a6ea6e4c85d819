package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that the theme attribute refers to (such as a style), or 0 when the theme
	 * does not set it.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resourceId = values.getResourceId(0, 0);
		// The array is read before recycle(), because it must not be used after it goes back to
		// the framework's pool.
		values.recycle();
		return resourceId;
	}

	/**
	 * The colour that the theme attribute gives, or 0 when the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr)
	{
		return readColor(context, attr, 0);
	}

	/**
	 * The context with the theme (such as the toolbar theme) applied over it.
	 */
	public static Context getThemed(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The text colour of the themed context: its android:textColor, else its primary text colour.
	 */
	public static int getTextColor(Context themed)
	{
		// The textColorPrimary read runs first, even when textColor is set. Black is used only
		// when the theme sets neither.
		return readColor(themed, android.R.attr.textColor, readColor(themed, android.R.attr.textColorPrimary, Color.BLACK));
	}

	/**
	 * The secondary (dimmer) text colour of the themed context, or the fallback when the theme
	 * does not set one.
	 */
	public static int getTextColor(Context themed, int fallback)
	{
		// This overload has the same name as the one above but reads textColorSecondary, not
		// textColor.
		return readColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour that the theme attribute gives, or defaultColor when the theme does not set it.
	 */
	static int readColor(Context context, int attr, int defaultColor)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// For a colour state list, getColor gives that list's default colour.
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}

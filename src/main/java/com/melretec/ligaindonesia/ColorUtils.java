package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The theme's accent colour and a label for a colour.
 */
public final class ColorUtils
{
	private ColorUtils()
	{
	}

	/**
	 * The accent colour of the context's theme, or -1 when the theme has none.
	 */
	public static int getAccentColor(Context context)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/**
	 * The label of the colour: its hex form, such as #FF4081.
	 */
	public static String getLabel(Context context, int color)
	{
		return String.format("#%06X", color & 0xFFFFFF);
	}
}

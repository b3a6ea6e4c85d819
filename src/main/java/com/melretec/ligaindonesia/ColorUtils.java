package com.melretec.ligaindonesia;

import android.content.Context;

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
		return ThemeUtils.readColor(context, android.R.attr.colorAccent, -1);
	}

	/**
	 * The label of the colour: its hex form, such as #FF4081.
	 */
	public static String getLabel(Context context, int color)
	{
		// Only the low 24 bits are shown, so alpha is dropped: 0xFFFF4081 gives #FF4081.
		return String.format("#%06X", color & 0xFFFFFF);
	}
}

// Stand-in for the app's ad service, which is not part of this build. No ad is loaded or shown:
// the banner container stays empty and hidden (as the layout has it).
package com.melretec.ligaindonesia;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Would place a banner in the container; with no ad service there is none.
	 */
	public static void showBanner(Activity activity, LinearLayout adLayout)
	{
	}

	/**
	 * Would reload the ads after the screen comes back; there are none.
	 */
	public static void refresh()
	{
	}
}

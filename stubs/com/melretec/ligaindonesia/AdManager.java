// Stand-in for the app's ad service, which is not part of this build. No ad is loaded or shown:
// the banner container stays empty and hidden.
package com.melretec.ligaindonesia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Would place a banner in the container; with no ad service the container is hidden.
	 */
	public static void showBanner(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Would reload the ads after the screen comes back; there are none.
	 */
	public static void refresh()
	{
	}
}

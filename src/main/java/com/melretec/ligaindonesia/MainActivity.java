package com.melretec.ligaindonesia;

import android.view.View;
import android.widget.AdapterView;

/**
 * The launcher: the dashboard, opening the screen that is tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity
{
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions map straight to openScreen, which relies on the list and the screen classes
		// sharing one order.
		openScreen(position);
	}
}

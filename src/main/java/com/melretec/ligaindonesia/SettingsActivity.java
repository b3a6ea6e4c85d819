package com.melretec.ligaindonesia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's settings (AndromoPreferencesFragment).
 */
public class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager has put the fragment back itself.
		if (savedInstanceState == null)
		{
			// Places the fragment in the activity's content view, so no layout file is needed.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
		}
	}
}

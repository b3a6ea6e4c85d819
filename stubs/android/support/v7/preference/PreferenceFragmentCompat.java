// Stand-in for android.support.v7.preference.PreferenceFragmentCompat of the Android support
// library. Built on the framework's android.preference.PreferenceFragment; onCreatePreferences is
// called in onCreate, where a subclass creates its preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Always null here; the library takes it from the arguments.
		onCreatePreferences(savedInstanceState, null);
	}

	/**
	 * Creates the fragment's preferences; rootKey names the preference screen to root at, or null.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}

// Stand-in for android.support.v7.preference.PreferenceFragmentCompat of the Android support
// library (shipped in shrunk form: its preference-creating callback is `a()`). Built on the
// framework's android.preference.PreferenceFragment; a() is called in onCreate, where a subclass
// creates its preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		a();
	}

	/**
	 * Creates the fragment's preferences (the support library's onCreatePreferences).
	 */
	public abstract void a();
}

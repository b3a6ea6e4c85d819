/*
 * Preference fragment whose onCreatePreferences does nothing and is final, so no subclass can load
 * a preference resource through it.
 */
package com.melretec.ligaindonesia;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}

}

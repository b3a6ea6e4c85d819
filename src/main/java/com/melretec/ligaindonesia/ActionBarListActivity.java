/*
 * Abstract base for AndromoActivity screens that also handle taps on list items.
 */
package com.melretec.ligaindonesia;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}

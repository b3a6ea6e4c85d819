/*
 * Abstract base for DashboardActivity screens that also handle taps on list items.
 */
package com.melretec.ligaindonesia;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}

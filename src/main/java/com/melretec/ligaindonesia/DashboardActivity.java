/*
 * Shows the app's screens as a tapped list: it resolves each title resource into a string array,
 * binds it to the dashboard ListView through an ArrayAdapter, and maps a tapped row back to a
 * screen class by position, so the two static arrays below stay in step.
 */
package com.melretec.ligaindonesia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The dashboard: a list of the app's screens by title. A subclass that is an
 * AdapterView.OnItemClickListener gets the taps and opens the screen with openScreen. Its options
 * menu opens About and Settings.
 */
public abstract class DashboardActivity extends AndromoActivity
{
	/**
	 * SCREEN_CLASSES and SCREEN_TITLES are parallel: row i shows SCREEN_TITLES[i] and opens
	 * SCREEN_CLASSES[i], so both need the same length and order.
	 */
	private static final Class<?>[] SCREEN_CLASSES = { Audio203229.class, Audio203230.class, Audio203231.class };
	private static final int[] SCREEN_TITLES = { R.string.Audio203229_activity_title, R.string.Audio203230_activity_title, R.string.Audio203231_activity_title };

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.dashboard_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Titles are resolved in array order, which keeps each adapter position equal to its index
		// in SCREEN_CLASSES.
		String[] titles = new String[SCREEN_TITLES.length];
		for (int i = 0; i < SCREEN_TITLES.length; i++)
		{
			titles[i] = getString(SCREEN_TITLES[i]);
		}
		ListView listView = (ListView) findViewById(R.id.dashboard_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		if (this instanceof AdapterView.OnItemClickListener)
		{
			listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
		}
	}

	/**
	 * Opens the screen listed at the position.
	 */
	protected void openScreen(int position)
	{
		// For example, position 1 opens Audio203230; a position outside the array throws
		// ArrayIndexOutOfBoundsException.
		startActivity(new Intent(this, SCREEN_CLASSES[position]));
	}

	@Override
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		inflater.inflate(R.menu.dashboard_options_menu, menu);
		return super.onCreateOptionsMenu(inflater, menu, addOwnItems);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.dashboard_about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.dashboard_settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Items other than About and Settings are left to the superclass.
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Checks the app's shell under Robolectric: the launcher's dashboard list, opening a screen from
 * it, Up back to the launcher, and the options menu leading to the settings and about screens.
 * Each screen is built from the exact intent the launcher started. What the test checks is
 * therefore what that intent opens, and its title comes from that intent.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
	@Test
	public void launcherOpensTappedScreenAndUpReturnsToLauncher()
	{
		// The dashboard lists three screens in a fixed order, checked by their shown names.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.dashboard_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Tones", list.getAdapter().getItem(0));
		assertEquals("More Tones", list.getAdapter().getItem(1));
		assertEquals("Tone Playlist", list.getAdapter().getItem(2));
		// The launcher has no parent screen, so it shows no Up arrow.
		assertEquals(0, main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Tapping row 1, More Tones, must start Audio203230.
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Audio203230.class.getName(), opened.getComponent().getClassName());

		// The services are bound before the screen is built, because the screen binds to them as
		// it starts.
		TestServices.bindAll();
		Audio203230 screen = Robolectric.buildActivity(Audio203230.class, opened).setup().get();
		assertEquals("More Tones", screen.getActionBar().getTitle());
		assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The toolbar's colours reach the music controls.
		assertEquals(screen.getColor(R.color.primary), ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(screen.getColor(R.color.toolbar_text), ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());

		// Up starts the launcher with CLEAR_TOP and finishes this screen, so the launcher already
		// on the back stack is reused, not stacked again.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	/** Opens the launcher's options menu and picks the item; returns the screen it opens. */
	private static <T extends Activity> T openFromMenu(int item, Class<T> screen, String title)
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The PopupMenu only supplies an empty Menu. The launcher fills it itself, and a true
		// return means the menu would be shown.
		Menu menu = new PopupMenu(main, null).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(title, menu.findItem(item).getTitle());
		// The item is found again by id, so a wrong id in the menu fails at the title check above.
		main.onOptionsItemSelected(menu.findItem(item));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(screen, opened).setup().get();
	}

	@Test
	public void optionsMenuOpensSettings()
	{
		SettingsActivity settings = openFromMenu(R.id.dashboard_settings, SettingsActivity.class, "Settings");
		// The settings screen puts the preferences fragment straight into android.R.id.content.
		assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
	}

	@Test
	public void optionsMenuOpensAboutAndUpClosesIt()
	{
		AndromoAboutActivity about = openFromMenu(R.id.dashboard_about, AndromoAboutActivity.class, "About");
		assertEquals("About Liga Indonesia", about.getActionBar().getTitle());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
		assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
		assertEquals("Copyright 2017", text(about, R.id.copyright));
		assertFalse(about.isFinishing());
		// On the about screen, Up just finishes it. The test checks only that it is finishing.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	private static String text(Activity activity, int id)
	{
		// Fails with a ClassCastException if the view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

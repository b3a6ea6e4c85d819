package com.melretec.ligaindonesia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through setContentView(), sets up the action
 * bar (the Up arrow when a parent screen is reachable, which Up then returns to), and hands the
 * toolbar's colours to onToolbarSwatchReady once the views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{

	/**
	 * Tells whether a screen can go Up to one of its parent screens.
	 */
	public static class ActivityHelper
	{
		/**
		 * True when one of the activity's parent class names is an activity of this app. The
		 * style name is not needed here: every screen of the app uses the same theme.
		 */
		public boolean isParentReachable(AndromoActivity activity, String styleName)
		{
			// Looks up each parent name through the package manager on every call; styleName plays
			// no part in the answer.
			return activity.getReachableParentClassName() != null;
		}
	}

	/**
	 * Sets this screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Whether the Up arrow is shown.
	 */
	protected boolean isParentReachable()
	{
		return false;
	}

	/**
	 * Whether a toolbar in the layout becomes the action bar; the base does nothing with it (the
	 * theme gives each window its action bar).
	 */
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Whether the screen shows the details of one item; the base does nothing with it.
	 */
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Whether the screen colours its window itself; the base does nothing with it.
	 */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The class names of the screens that Up may return to, first choice first.
	 */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	/**
	 * The kind of screen, for analytics; no analytics service is part of the app.
	 */
	protected String getActivityTypeForAnalytics()
	{
		return null;
	}

	/**
	 * Called with the toolbar's background and text colours once the screen's views exist.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass sets its layout before the action bar is read, so the action bar reflects
		// that layout and theme.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Null when the theme gives the window no action bar; then no Up arrow is shown at all.
		if (actionBar != null)
		{
			// Shows or hides the Up arrow.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The subclass's onCreate has made its views by now. A text colour of -1 lets the screen
		// take it from the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Sets the title that the action bar shows.
	 */
	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/**
	 * Adds the base's own menu items (it has none) and tells whether to show the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// android.R.id.home is the Up arrow; every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home)
		{
			String parentClassName = getReachableParentClassName();
			// With no parent that exists in this app, Up falls through to the default handling.
			if (parentClassName != null)
			{
				Intent intent = new Intent();
				intent.setClassName(this, parentClassName);
				// CLEAR_TOP returns to the parent's existing instance in the task and closes the
				// screens above it, instead of stacking a new copy; finish() then closes this
				// screen as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first of getParentClassNamesArray() that names an activity of this app, or null.
	 */
	String getReachableParentClassName()
	{
		PackageManager packageManager = getPackageManager();
		// Order matters: the first name found wins. An empty array gives null.
		for (String className : getParentClassNamesArray())
		{
			try
			{
				// Flags 0 asks for no extra data; the call is made only to see whether the name is
				// an activity declared by this package.
				packageManager.getActivityInfo(new ComponentName(this, className), 0);
				return className;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not an activity of this app; the next name is tried.
			}
		}
		return null;
	}
}

// Stand-in for android.support.v7.app.AppCompatActivity of the Android support library: a
// framework Activity with the called support members. The support action bar is the window's
// framework action bar; a toolbar becomes the action bar only on a window that has none (the
// framework refuses a toolbar on a window that already has one).
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Window;

public class AppCompatActivity extends Activity
{
	/**
	 * Where the window has a bar, the support library throws; here the toolbar is ignored.
	 */
	public void setSupportActionBar(Toolbar toolbar)
	{
		// A window with its own action bar keeps it; otherwise the toolbar (or none, for null)
		// becomes the action bar.
		if (!getWindow().hasFeature(Window.FEATURE_ACTION_BAR))
		{
			setActionBar(toolbar);
		}
	}

	/**
	 * The action bar of this activity, or null when it has none.
	 */
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}

	/**
	 * Called when the activity is being recreated for a configuration change; the support library
	 * hands the returned object to the new instance. Nothing is kept by default.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		// The framework's hook is routed to the support one, as the support library does.
		return onRetainCustomNonConfigurationInstance();
	}
}

// Stand-in for android.support.v7.app.ActionBar of the Android support library. It wraps the
// window's framework action bar, with the members that the About screen and AndromoActivity call.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar)
	{
		this.actionBar = actionBar;
	}

	/** Shows the bar. */
	public void show()
	{
		actionBar.show();
	}

	/** Makes it a plain bar without tabs. */
	@SuppressWarnings("deprecation")
	public void removeAllTabs()
	{
		actionBar.removeAllTabs();
	}

	/** Shows or hides the Up arrow. */
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
	{
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Shows or hides the title. */
	public void setDisplayShowTitleEnabled(boolean showTitle)
	{
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Shows or hides the home icon. */
	public void setDisplayShowHomeEnabled(boolean showHome)
	{
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	/** Sets the title text. */
	public void setTitle(CharSequence title)
	{
		actionBar.setTitle(title);
	}
}

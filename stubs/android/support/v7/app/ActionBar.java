// Stand-in for android.support.v7.app.ActionBar of the Android support library (shipped in shrunk
// form, so its methods are a(), b(), a(boolean) ...). It wraps the window's framework action bar.
// The meaning of each shrunk name is read from the only caller, the About screen, which shows the
// bar, hides the home icon, sets a plain bar, turns on the Up arrow and the title, and sets the
// title text.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar)
	{
		this.actionBar = actionBar;
	}

	/** Shows the bar (show()). */
	public void a()
	{
		actionBar.show();
	}

	/** Makes it a plain bar without tabs (removeAllTabs()). */
	@SuppressWarnings("deprecation")
	public void b()
	{
		actionBar.removeAllTabs();
	}

	/** Shows or hides the Up arrow (setDisplayHomeAsUpEnabled). */
	public void a(boolean showHomeAsUp)
	{
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Shows or hides the title (setDisplayShowTitleEnabled). */
	public void b(boolean showTitle)
	{
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Shows or hides the home icon (setDisplayShowHomeEnabled). */
	public void c(boolean showHome)
	{
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	/** Sets the title text (setTitle). */
	public void a(CharSequence title)
	{
		actionBar.setTitle(title);
	}
}

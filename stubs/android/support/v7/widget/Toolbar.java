// Stand-in for android.support.v7.widget.Toolbar of the Android support library: the framework
// toolbar under the support name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar
{
	public Toolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

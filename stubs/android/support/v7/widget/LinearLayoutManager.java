// Stand-in for android.support.v7.widget.LinearLayoutManager of the Android support library: the
// vertical layout of a RecyclerView's rows, with the called position members.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
	public LinearLayoutManager(Context context)
	{
	}

	/**
	 * The position of the first row wholly on screen, or RecyclerView.NO_POSITION when there is
	 * none.
	 */
	public int findFirstCompletelyVisibleItemPosition()
	{
		return recyclerView.findFirstCompletelyVisibleRow();
	}

	/**
	 * Scrolls the list so that the row at the position is at the top.
	 */
	public void scrollToPosition(int position)
	{
		recyclerView.scrollToRow(position);
	}
}

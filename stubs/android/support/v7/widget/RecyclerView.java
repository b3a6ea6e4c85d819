// Stand-in for android.support.v7.widget.RecyclerView of the Android support library: a vertical
// scrolling list of the adapter's rows, built on the framework ScrollView (one LinearLayout holds
// one row view per adapter item). Rows are plain views, so a row's click listener and its
// context menu (setOnCreateContextMenuListener / Activity.registerForContextMenu, opened by a
// long press) work as on any view.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView
{
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private Adapter adapter;
	// A row to scroll to once the rows have been laid out.
	private int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A layout hint in the support library (item changes never change the list's own size); the
	 * rows here are measured as ordinary views either way.
	 */
	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LayoutManager layoutManager)
	{
		layoutManager.recyclerView = this;
	}

	/**
	 * Sets the list's adapter (each screen sets one, once) and makes its rows.
	 */
	public void setAdapter(Adapter adapter)
	{
		this.adapter = adapter;
		adapter.recyclerView = this;
		refreshRows();
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	/**
	 * Makes one row per adapter item and binds each to its item. Existing rows are bound again,
	 * extra rows are made, and rows beyond the item count are removed.
	 */
	@SuppressWarnings("unchecked")
	void refreshRows()
	{
		int count = adapter.getItemCount();
		while (holders.size() > count)
		{
			holders.remove(holders.size() - 1);
			rows.removeViewAt(rows.getChildCount() - 1);
		}
		// Every item gets a view, shown or not; the library makes only the visible rows.
		for (int position = 0; position < count; position++)
		{
			ViewHolder holder;
			if (position < holders.size())
			{
				holder = holders.get(position);
			}
			else
			{
				holder = adapter.onCreateViewHolder(this, 0);
				holders.add(holder);
				rows.addView(holder.itemView);
			}
			adapter.onBindViewHolder(holder, position);
		}
	}

	/**
	 * Scrolls so that the row at the position is at the top (as far as the list can scroll). Before
	 * the rows are laid out, this is done on the next layout.
	 */
	void scrollToRow(int position)
	{
		if (isLaidOut() && !isLayoutRequested() && !rows.isLayoutRequested())
		{
			scrollToRowNow(position);
		}
		else
		{
			pendingScrollPosition = position;
			requestLayout();
		}
	}

	private void scrollToRowNow(int position)
	{
		if (position >= 0 && position < rows.getChildCount())
		{
			scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (pendingScrollPosition != NO_POSITION)
		{
			int position = pendingScrollPosition;
			pendingScrollPosition = NO_POSITION;
			scrollToRowNow(position);
		}
	}

	/**
	 * The position of the first row that is wholly inside the visible area, or NO_POSITION when
	 * none is (or the list has not been laid out yet).
	 */
	int findFirstCompletelyVisibleRow()
	{
		if (!isLaidOut())
		{
			return NO_POSITION;
		}
		// The visible area in the coordinates of the rows' container.
		int visibleTop = getScrollY() + getPaddingTop() - rows.getTop();
		int visibleBottom = getScrollY() + getHeight() - getPaddingBottom() - rows.getTop();
		for (int position = 0; position < rows.getChildCount(); position++)
		{
			View row = rows.getChildAt(position);
			if (row.getTop() >= visibleTop && row.getBottom() <= visibleBottom)
			{
				return position;
			}
		}
		return NO_POSITION;
	}

	/**
	 * Gives the list its rows: makes a row view (onCreateViewHolder) and fills it with an item
	 * (onBindViewHolder). notifyDataSetChanged binds all rows again.
	 */
	public abstract static class Adapter<VH extends ViewHolder>
	{
		private RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged()
		{
			// Binds all rows at once, and throws before setAdapter; the library rebinds on the
			// next layout and, with no list, does nothing.
			recyclerView.refreshRows();
		}
	}

	/**
	 * Holds one row view.
	 */
	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}
	}

	/**
	 * Places the rows; the list shows them one below another.
	 */
	public abstract static class LayoutManager
	{
		RecyclerView recyclerView;
	}
}

/*
 * Binds a Playlist to RecyclerView rows, reading size, titles and the current index from the
 * playlist each time a row is bound. Each holder stores the position it was last bound to. The
 * click and context-menu listeners are attached once per holder when it is created, and they read
 * that stored position when they fire.
 */
package com.melretec.ligaindonesia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row a track, in the row layout it is given (a TextView with id
 * `title`); the current track's title is bold. A tap on a row calls onTrackClicked, a long press
 * opens the row's context menu through onCreateTrackContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClicked(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		/**
		 * Stays -1 until the holder is first bound.
		 */
		int position = -1;

		TrackHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int layoutId;
	/**
	 * When null there are no rows: getItemCount returns 0 and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int layoutId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutId = layoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Refreshes every row because the new playlist may differ in length and in its current
		// track.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null when there is none.
	 */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View row = LayoutInflater.from(context).inflate(layoutId, parent, false);
		final TrackHolder holder = new TrackHolder(row);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Neither listener is null-checked, so the constructor needs non-null ones.
				clickListener.onTrackClicked(holder.position);
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateTrackContextMenu(menu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		// Set on every bind because a recycled holder still carries the position of the row it
		// showed before.
		holder.position = position;
		holder.title.setText(playlist.getItem(position).title);
		// Sets a typeface either way, so a recycled row that was bold turns normal again.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}
}

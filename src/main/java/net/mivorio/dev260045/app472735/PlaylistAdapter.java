/*
 * Shows a Playlist in a RecyclerView, one row per track inflated from the given layout, with the
 * current track's marker shown. Taps and long-press menus are handed back through the two listener
 * interfaces, using the row's live adapter position. setPlaylist swaps the backing list and
 * redraws every row. A null playlist gives zero rows.
 */
package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the playlist's current track is
 * marked. A tap is passed to the ItemClickListener, a long press opens the row's context menu,
 * which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null. getItem and getItemCount treat null as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list may have changed, so every row is rebound rather than single items.
		notifyDataSetChanged();
	}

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
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		boolean current = playlist.isCurrentIndex(position);
		// INVISIBLE keeps the marker's space in the layout, so titles stay aligned whether or not
		// a row is current.
		holder.currentMarker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final View currentMarker;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			currentMarker = row.findViewById(R.id.row_current);
			// The listeners go on the whole row, so a tap or long press anywhere on it counts.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// The position is read at click time, not bind time, so it stays correct after rows
			// move. NO_POSITION, which comes during pending data changes, sends nothing.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null)
				clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// Same position check as onClick, so a stale row adds no menu entries.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null)
				menuListener.onCreateItemContextMenu(menu, position);
		}
	}
}

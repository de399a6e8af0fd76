/*
 * RowHolder finds the three text views and passes taps and context-menu requests, by adapter
 * position, to the two listeners. onBindViewHolder fills a row from the playlist's track and looks
 * up its state text in the cache named CACHE_FILE by the track's uri. setPlaylist swaps the whole
 * playlist and redraws every row.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a screen's playlist: each track's title, description and its playing or cache
// state, as the shared audio cache holds it; the list's current track is shown activated. A tap
// and a long press go to the screen by the track's index.

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	/** The cache every screen makes the cache service's current one. */
	private static final String CACHE_FILE = "audio_cache.dat";

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
			// changing. The listener receives it unchanged, and getItem returns null for it.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rows only re-read the current index when they are bound. A change of current track
		// therefore needs a notify call like this one before the activated row moves.
		notifyDataSetChanged();
	}

	/** The track at index, null when there is none. */
	public AudioItem getItem(int index)
	{
		return (playlist != null ? playlist.getItem(index) : null);
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives zero rows, so onBindViewHolder never runs without a playlist.
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int index)
	{
		AudioItem track = playlist.getItem(index);

		holder.title.setText(track.title);
		holder.description.setText(track.description);
		holder.state.setText(getStateText(track.uri));
		holder.itemView.setActivated(playlist.isCurrentIndex(index));
	}

	private String getStateText(String uri)
	{
		// The cache is looked up again on every bind. When that cache is not available, the row
		// shows no state text.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		if (cache == null)
			return "";

		CacheItem item = cache.getItem(uri);
		// Active playback states show as playing, and a queued or running download shows as
		// downloading. Any other state falls back to the cached flag: a cached track shows as in
		// cache, otherwise the text is empty.
		switch (item.state)
		{
		case PLAYING:
		case STREAMING:
			return context.getString(R.string.row_state_playing);

		case PAUSED:
			return context.getString(R.string.row_state_paused);

		case QUEUED:
		case DOWNLOADING:
			return context.getString(R.string.row_state_downloading);

		default:
			return (item.cached ? context.getString(R.string.row_state_in_cache) : "");
		}
	}
}

/*
 * Binds the items of a Playlist to RecyclerView rows that show a title and a description. Row taps
 * and context-menu creation are passed to the listeners by adapter position. The playlist may be
 * null, which gives an empty list, and can be replaced through setPlaylist. Either listener may be
 * null, in which case that event is ignored.
 */
package com.obtano.guccigangremix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a {@link Playlist} as rows (title and description). A tap on a row is
 * passed to the {@link ItemClickListener}; a long press opens the row's context menu, which the
 * {@link ContextMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new playlist may differ entirely in size and order.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent only supplies layout params here; RecyclerView attaches the row itself.
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final AudioItem item = getItem(position);
		final String title = item != null ? item.title : null;
		final String description = item != null ? item.description : null;
		// A null or empty title falls back to the uri. For example, title "" with uri "song.mp3"
		// shows "song.mp3"; a missing item shows empty text.
		holder.title.setText(title != null && title.length() != 0 ? title : (item != null ? item.uri : ""));
		holder.description.setText(description);
		// The description view is GONE when the text is null or empty, so such rows take no space
		// for it.
		holder.description.setVisibility(description != null && description.length() != 0 ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns NO_POSITION while a row is being removed, or after a data
			// change before the next layout. Such taps are dropped rather than reporting -1.
			final int position = getAdapterPosition();
			if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
				itemClickListener.onItemClicked(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			final int position = getAdapterPosition();
			// The listener fills the menu only for a row that still has a valid position.
			// Otherwise the menu stays empty.
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}

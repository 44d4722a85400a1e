/*
 * Binds a Playlist to RecyclerView rows. The row count and items come from the playlist, and a
 * null playlist gives zero rows. setPlaylist swaps the list and redraws every row. Click and
 * long-press listeners are attached once per holder and pass on the holder's adapter position at
 * event time. On binding, only the row whose index equals the playlist's current index gets the
 * highlight and a play or pause icon taken from the playlist's playback state.
 */
package com.lorviDor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current track and whether it plays.
 * A tap on a row selects its track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told of the track whose row was tapped. */
    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    /** Fills the context menu of the track whose row was long pressed. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** A row's views. */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            state = (ImageView) itemView.findViewById(R.id.state);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null stands for an empty list, and the count and
     * getItem guard against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or none. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh, since the new playlist may differ in its count and in every row.
        notifyDataSetChanged();
    }

    /** Returns the track of a row, or null for a bad index. */
    @Override
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not at bind time, because holders are
                // reused for other rows; it is RecyclerView.NO_POSITION (-1) while the row is
                // being removed.
                itemClickListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // A row counts as current only when a playlist is set and its current index equals this
        // position; with current index 2, only row 2 gets true.
        boolean current = (playlist != null) && (playlist.getCurrentIndex() == position);
        // Resource 0 clears the background, because a recycled holder may still carry the
        // highlight of a row that was current before.
        holder.itemView.setBackgroundResource(current ? R.color.current_row : 0);
        // Rows that are not current are treated as Stopped, so they take the hidden-icon branch
        // whatever the playlist is doing.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the titles stay aligned across
            // rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Binds a Playlist to a RecyclerView. The count and the rows come straight from the playlist, and
 * setPlaylist swaps it and redraws every row. Listeners are set once per row holder and ask the
 * holder for its adapter position when the event fires, so a recycled row reports the track it
 * shows now. The current row is drawn bold, with the playlist's playback state name beside it.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout, with the current track
 * marked by its playback state. A tap plays a track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            state = (TextView) row.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and the adapter then reports no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new list may differ at every position.
        notifyDataSetChanged();
    }

    /** The track at position, null outside the list. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be NO_POSITION (-1) while a layout change is pending, and
                // the listener receives that value as it is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows other than the current one are set back to normal weight and an empty state,
        // because a recycled row would otherwise keep its old style and text.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The state text is the enum name, such as Playing, not a translated string.
        holder.state.setText(current ? playlist.playbackState.name() : "");
    }
}

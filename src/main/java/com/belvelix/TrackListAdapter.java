/*
 * Shows each playlist track as a row inflated from a layout the caller chooses, with the track's
 * title and a marker for the current track. Taps and context-menu requests go to the two listeners
 * with the row's adapter position at the moment of the event. setPlaylist swaps the data and
 * rebinds every row, and a null playlist gives an empty list.
 */
package com.belvelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title and whether it is the one playing. A tap
 * selects the track; a long press fills the context menu through the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Receives the adapter position read when the tap happens; RecyclerView gives NO_POSITION (-1)
     * for a row that is being removed or not yet laid out.
     */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's views once, so binding does not search the row again; any rowLayout must
     * contain a TextView with id row_title and a view with id row_playing.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playing = row.findViewById(R.id.row_playing);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    /**
     * Layout resource id for each row, so screens can share this adapter with different row looks.
     */
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and allowed to be null, which getItem and getItemCount guard
     * against.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows because nothing tells which tracks changed between the two playlists.
        notifyDataSetChanged();
    }

    /** The track at a position; null for a bad one. */
    public AudioItem getItem(int position) {
        // With no playlist every position gives null; otherwise the playlist decides.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on each bind, and read getAdapterPosition
        // when the event fires, so a recycled holder reports the row it shows now.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item sets an empty title, so a recycled row does not keep the last track's text.
        holder.title.setText(item == null ? "" : item.title);
        // The playlist needs no null check here, since rows exist only when getItemCount is above
        // 0, which needs a playlist. The marker shows for the current index in any player state
        // but Stopped, so a paused track keeps it.
        boolean playing = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.State.Stopped;
        // INVISIBLE keeps the marker's space in the layout, so the title does not move when
        // playback starts or stops.
        holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
    }
}

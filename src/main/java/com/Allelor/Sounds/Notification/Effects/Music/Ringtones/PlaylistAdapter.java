/*
 * Shows a Playlist as RecyclerView rows, one per track. onCreateViewHolder inflates a row and
 * wraps it in a TrackViewHolder, and onBindViewHolder fills the row with the track's title or,
 * failing that, its uri. The row at the playlist's current index is drawn bold on the
 * current-track colour. Row taps and long-press menu creation go to the two listener interfaces,
 * each with the row's adapter position. A null playlist gives zero rows, and setPlaylist swaps the
 * list and redraws every row.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title; the current track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * The index is whatever getAdapterPosition reports at tap time, and RecyclerView reports
     * NO_POSITION (-1) for a row that has no current position.
     */
    public interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    /**
     * Lets the caller fill the menu being built for a long-pressed row, given that row's index.
     */
    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Not final so setPlaylist can replace it; it may be null, and every reader below checks for
     * that.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because nothing tells which items changed between the old and
        // the new playlist.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist; otherwise the result is whatever Playlist.getItem
     * gives for that index.
     */
    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : "";
        // Falls back from title to uri to empty text: a title of "" with uri "bell.mp3" shows
        // "bell.mp3", and a null item shows "".
        holder.title.setText(((title != null) && (title.length() > 0)) ? title : (item != null ? item.uri : ""));
        // Typeface and background are set on both branches because holders are recycled, and a row
        // that was once current would otherwise stay bold and tinted.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    /**
     * An inner, non-static class, so its handlers can reach the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_name);
            // The holder registers once per inflated view; because it asks for getAdapterPosition
            // at event time, a recycled view reports the row it currently shows.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

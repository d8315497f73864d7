/*
 * Adapts a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the shared playlist
 * field, and setPlaylist replaces it before redrawing every row. Each TrackHolder registers itself
 * as its row's click and context-menu listener and passes its current adapter position to the
 * listeners given to the constructor, either of which may be null.
 */
package com.zalvador.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track is bold
 * and selected. A tap selects a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onTrackSelected(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which shows no rows. Assigning it directly skips notifyDataSetChanged, so rows
     * stay stale until the next redraw.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
            final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist and redraws the rows.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params, while
        // RecyclerView attaches the view itself.
        return new TrackHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        // With no current track the index is -1, which matches no position, so every row is drawn
        // normal and unselected.
        final boolean current = (position == playlist.getCurrentIndex());
        holder.title.setText(item.title);
        // Both branches set the typeface because holders are reused, so a recycled bold row would
        // otherwise stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden, leaving only the title in the row.
        holder.description.setVisibility(((item.description == null) || item.description.isEmpty()) ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(current);
    }

    /**
     * One row; it passes taps and context menu requests on with its adapter position.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The position is NO_POSITION while the row is being removed or the data has changed
            // since the last layout, and the tap is then ignored.
            final int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // With no position or no listener, the menu gets no items from here.
            if ((position != RecyclerView.NO_POSITION) && (contextMenuListener != null)) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}

/*
 * Binds a Playlist to RecyclerView rows: getItemCount and getItem read the current Playlist,
 * onBindViewHolder fills each row from it, and the inner ViewHolder turns taps and long presses
 * into adapter positions for the two listener interfaces. The Playlist can be swapped at any time
 * with setPlaylist, which redraws every row. Rows are inflated from the layout resource given at
 * construction, so the same adapter works with layouts that have or lack a description view.
 */
package com.galnevex.btsfakelovemv;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per playlist item with its title, its description
 * where the row layout has a view for it, and the current track in bold. A tap reports the
 * position to the ItemClickListener; a long press opens the context menu that the
 * TrackMenuListener fills, and the chosen entry goes to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row; it is called only for a valid position, and
     * the listener may be null, in which case taps do nothing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds entries for the long-pressed row's position to the menu being built; a null listener
     * leaves the menu empty.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final TrackMenuListener trackMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null is treated as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, TrackMenuListener trackMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.trackMenuListener = trackMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The item at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Out-of-range positions return null instead of reaching the Playlist, e.g. position 5 on
        // a 5-item playlist gives null.
        if ((playlist == null) || (position < 0) || (position >= playlist.size())) {
            return null;
        }
        return playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows zero rows.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params are resolved against it.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // One flag drives both the bold title and the row's selected state, so a selector
        // background in the row layout can also mark the current track.
        boolean current = playlist.isCurrent(position);
        if (holder.title != null) {
            holder.title.setText((item != null) ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = (item != null) ? item.description : null;
            holder.description.setText(description);
            // A null or empty description uses GONE rather than INVISIBLE, so the hidden view
            // takes no space in the row.
            holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setSelected(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        /**
         * Either view is null when the row layout has no view with that id; onBindViewHolder
         * checks both before use.
         */
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // The holder listens itself so that the handlers can ask for its current adapter
            // position rather than a position fixed at bind time.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back while the row is being removed or the data awaits a layout
            // pass; such taps and long presses are dropped.
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (itemClickListener != null)) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (trackMenuListener != null)) {
                trackMenuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}

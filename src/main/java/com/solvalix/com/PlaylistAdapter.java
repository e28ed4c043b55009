/*
 * Binds a Playlist to RecyclerView rows and passes row taps and long-press menus to two listeners,
 * by position. Each holder records the position it was last bound to. The click and menu listeners
 * are created once per holder and read that field when the event happens, so a recycled row
 * reports the track it shows now. Binding reads title, description and currentIndex from the
 * playlist, so the current-track marking changes only when rows are rebound, for example after
 * setPlaylist calls notifyDataSetChanged.
 */
package com.solvalix.com;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the playlist: title and description, the current track marked. A tap selects a
 * track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        void onPlaylistItemSelected(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and replaceable. setPlaylist also refreshes every row, but assigning this field
     * directly does not notify the RecyclerView.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows an empty list instead of failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Listeners are attached here, once per holder, not in onBindViewHolder, so rebinding a
        // recycled row creates no new ones.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // boundPosition is read at tap time. A holder that was never bound still holds -1.
                if (clickListener != null)
                    clickListener.onPlaylistItemSelected(holder.boundPosition);
            }
        });

        // A long press opens the row's context menu; the activity adds the items.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                if (menuListener != null)
                    menuListener.onCreateItemContextMenu(menu, holder.boundPosition);
            }
        });
        holder.itemView.setLongClickable(true);

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // Stored for the click and menu listeners, which have no other way to know which track
        // this row shows.
        holder.boundPosition = position;

        // Without a playlist item, title and description stay null and the row is blank.
        AudioItem item = playlist != null ? playlist.itemAt(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;

        // An untitled track shows its file name.
        if ((title == null || title.isEmpty()) && item != null)
            title = AudioItem.fileName(item.url);
        holder.title.setText(title);

        if (description != null && !description.isEmpty())
        {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }
        else
        {
            // Cleared and hidden on purpose, because a recycled holder may still carry the
            // previous track's description. GONE also removes its space, so the row closes up
            // around the title.
            holder.description.setText("");
            holder.description.setVisibility(View.GONE);
        }

        // The current track: bold title and the indicator.
        boolean current = playlist != null && playlist.currentIndex() == position;
        // Both branches set the style, since a recycled row may still be bold from the track that
        // was current before. Example: currentIndex 3 makes only the row at position 3 bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or not
        // a row is current.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    public static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView indicator;
        /**
         * -1 until the first bind.
         */
        int boundPosition = -1;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.audio_item_title);
            description = itemView.findViewById(R.id.audio_item_description);
            indicator = itemView.findViewById(R.id.audio_item_indicator);
        }
    }
}

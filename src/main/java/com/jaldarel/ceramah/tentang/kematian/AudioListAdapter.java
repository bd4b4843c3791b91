/*
 * Binds a Playlist to RecyclerView rows, reading items by position and marking the current track.
 * The adapter keeps no copy of the data and reads the playlist object on each bind. After
 * setPlaylist, or after the playlist's current index or player state changes, a row shows the
 * change only once it is bound again. Clicks and context-menu requests report the holder's adapter
 * position at the time of the event, not the position the row had when it was created.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist screen: title, description and a mark on the current track. A row click and
 * a row's context menu are handed to the screen with the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            indicator = (ImageView) itemView.findViewById(R.id.audio_row_indicator);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null instead of throwing when there is no playlist or the position is out of
        // range. onBindViewHolder then shows an empty title.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are resolved.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read on each click, so it stays correct after rows move. For a
                // row being removed it can be RecyclerView.NO_POSITION (-1), and the listener
                // receives that value.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        // A null or empty description hides its view with GONE, so the row keeps no space for it.
        boolean hasDescription = item != null && item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // The activated state follows the current index even when playback is stopped. The
        // indicator below also needs a state other than Stopped.
        holder.itemView.setActivated(current);
        boolean active = current && playlist.playerState != AudioService.PlaybackState.Stopped;
        // INVISIBLE rather than GONE keeps the indicator's space, so the row layout is the same
        // whether or not it shows.
        holder.indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }
}

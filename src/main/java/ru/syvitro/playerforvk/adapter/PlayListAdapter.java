/*
 * Shows playlist names in a RecyclerView, with one row per PlayList. A tap on a row passes the
 * adapter's whole list and the row's current position to the listener it was given. The listener
 * is handed to each ViewHolder when it is created, so rebinding only changes the title text.
 */
package ru.syvitro.playerforvk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.listener.PlaylistItemListener;
import ru.syvitro.playerforvk.model.PlayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.ViewHolder> {

    private Context context;
    /**
     * Public and held by reference; getItemCount and click handlers read it live, so changes
     * elsewhere show up after a notify.
     */
    public List<PlayList> playLists;
    private final PlaylistItemListener listener;

    public PlayListAdapter(Context context, List<PlayList> playLists, PlaylistItemListener listener) {
        this.context = context;
        this.playLists = playLists;
        this.listener = listener;
    }

    @Override
    public PlayListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);
        return new ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(PlayListAdapter.ViewHolder holder, int position) {
        // Any failure reading the title is printed, and the row keeps the text from its previous
        // binding.
        try {
            holder.title.setText(playLists.get(position).getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is simply its position.
        return position;
    }

    @Override
    public int getItemCount() {
        return playLists.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout playlistItem;

        ViewHolder(View itemView, PlaylistItemListener listener) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.playlist_name);
            playlistItem = (LinearLayout) itemView.findViewById(R.id.playlist_item);
            // getAdapterPosition is read at tap time and can be RecyclerView.NO_POSITION (-1) if
            // the holder is no longer bound; the listener receives that value unchanged, along
            // with the full playLists list.
            playlistItem.setOnClickListener(v -> listener.onPlaylistItemClick(playLists, getAdapterPosition()));
        }
    }
}

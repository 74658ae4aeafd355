/*
 * Lists tracks already saved on the device, and its row actions play or remove a track. On
 * creation it registers with the shared PlaylistHolder, which it creates empty if none exists.
 * Whenever that holder notifies it with a HashMap, the adapter rebinds every row. For each row,
 * bindPlayButton compares the track with the holder's last playing item and section to decide the
 * text colours and the equalizer state. Remove clicks go to the listener along with this adapter
 * and the row position, so the listener can call removeItem, which trims the list and pushes it
 * back to PlaylistHolder.
 */
package ru.syvitro.playerforvk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;

public class DownloadedAdapter extends BaseRecyclerViewAdapter {

    private static final String TAG = DownloadedAdapter.class.getSimpleName();
    /**
     * Assigned only after super() returns, so it is null while subscribeOnObservables runs from
     * the base constructor.
     */
    private Context context;

    public DownloadedAdapter(Context context, List<MusicItem> items, MusicItemListener listener) {
        super(context, items, listener);
        this.context = context;
        Log.d(TAG, "update: musicItemList.size() = " + musicItemList.size());
    }

    @Override
    protected void subscribeOnObservables() {
        // Makes sure a holder exists so addObserver has a target; without this, the first adapter
        // built would hit a null instance.
        if (PlaylistHolder.getInstance() == null) {
            PlaylistHolder.newInstance(new ArrayList<MusicItem>());
        }
        PlaylistHolder.getInstance().addObserver(this);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Log.d(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void bindPlayButton(ViewHolder holder) {
        int itemID;
        int lastItemID;
        try {
            itemID = holder.itemMI.get_id();
            if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                lastItemID = PlaylistHolder.getInstance().getLastPlaying().get_id();
            } else {
                lastItemID = -1;
            }
            int lastItemSection;
            int itemSection = holder.itemMI.getSection();
            lastItemSection = PlaylistHolder.getInstance().getSection();

            boolean condition;

            // A row counts as current only when both its id and its section match the holder's
            // last playing item. When nothing has played, lastItemID is -1, so no row matches
            // unless a track has id -1.
            condition = itemID == lastItemID && itemSection == lastItemSection;

            if (condition) {
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.eView.setVisibility(View.VISIBLE);

                // The equalizer bars animate only when the holder's playing item has this row's
                // id. A row that matches the last played item but not the playing one, or where
                // nothing is playing, stays highlighted with its bars stopped.
                PlaylistHolder mPlaylistHolder = PlaylistHolder.newInstance(musicItemList);
                MusicItem itemPlaying = mPlaylistHolder.getItemPlaying();
                if (itemPlaying != null) {
                    if (itemPlaying.get_id() == holder.itemMI.get_id()) {
                        holder.eView.animateBars();
                    } else {
                        holder.eView.stopBars();
                    }
                } else {
                    holder.eView.stopBars();
                }
            } else {
                // Resets colours and hides the equalizer explicitly, because a recycled view
                // otherwise keeps the highlight from the row it showed before.
                holder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                holder.eView.setVisibility(View.INVISIBLE);
                holder.eView.stopBars();
            }
        } catch (Exception e) {
            // Any failure, such as a missing holder instance or item, is only printed, and the row
            // keeps whatever colours and equalizer state it last had.
            e.printStackTrace();
        }
    }

    @Override
    protected void setListener(ViewHolder holder) {
        // Gives this list's action button the delete drawable; every play click in this adapter
        // passes true as the third argument.
        holder.icLoadIM.setBackgroundResource(R.drawable.delete);
        holder.playExtraLL.setOnClickListener(v -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, true);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });
        holder.playFL.setOnClickListener(v -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, true);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });


        holder.duration.setOnClickListener(view -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, true);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });

        // Returning true consumes the long press, so no ordinary click fires after it.
        holder.playExtraLL.setOnLongClickListener(v -> {
            if (pListener != null) {
                pListener.onItemLongPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
            return true;
        });

        holder.playFL.setOnLongClickListener(v -> {
            if (pListener != null) {
                pListener.onItemLongPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
            return true;
        });

        holder.duration.setOnLongClickListener(v -> {
            if (pListener != null) {
                pListener.onItemLongPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
            return true;
        });

        holder.loadingFL.setOnClickListener(v -> {
            if (pListener != null) {
                // getAdapterPosition is read at click time, so it reflects any earlier removals;
                // the adapter itself is passed so the listener can call removeItem on it.
                pListener.onRemoveButtonPressed(holder.itemMI, this, holder.getAdapterPosition());
            } else {
                Log.e(TAG, "Listener is null");
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to PlaylistHolder notifications whose data is a HashMap. The map's contents
        // are never read, so any map triggers a full rebind that refreshes every highlight, while
        // other payloads are ignored.
        if (observable instanceof PlaylistHolder) {
            Log.e(TAG, "update: CustomAdapterList");
            HashMap<String, Integer> customCodeMap;
            if (data instanceof HashMap) {
                customCodeMap = (HashMap<String, Integer>) data;
            } else {
                customCodeMap = null;
            }
            if (customCodeMap != null) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * pos must be a valid index in musicItemList, or List.remove throws before the holder or the
     * RecyclerView is touched. The order is: local list, then shared playlist, then notifying the
     * RecyclerView that one row at pos is gone.
     */
    public void removeItem(int pos) {
        musicItemList.remove(pos);
        PlaylistHolder.getInstance().setPlaylist(musicItemList);
        notifyItemRangeRemoved(pos, 1);
    }
}

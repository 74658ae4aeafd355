/*
 * Lists online tracks that can be played or downloaded, and lets more pages be appended at the
 * end. Like the saved-tracks list, it observes the shared PlaylistHolder and creates it empty if
 * needed. On a HashMap notification it rebinds every row so that the highlight follows the last
 * played item and section. Play clicks pass false as their third argument, the action button asks
 * for a download, and addNewPage keeps the shared playlist in step with the rows it inserts.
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

public class MusicAdapter extends BaseRecyclerViewAdapter {

    private static final String TAG = MusicAdapter.class.getSimpleName();

    /**
     * Set after super() returns, so it is null while the base constructor calls
     * subscribeOnObservables; only bindPlayButton, which runs later, uses it.
     */
    private Context context;

    public MusicAdapter(Context context, List<MusicItem> items, MusicItemListener listener) {
        super(context, items, listener);
        this.context = context;
    }

    @Override
    protected void subscribeOnObservables() {
        if (PlaylistHolder.getInstance() == null) {
            PlaylistHolder.newInstance(new ArrayList<MusicItem>());
        }
        // Registering in the constructor means every new MusicAdapter becomes an observer of the
        // shared holder.
        PlaylistHolder.getInstance().addObserver(this);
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

            // Both the id and the section must match the holder's last playing item; -1 stands for
            // "nothing played yet".
            condition = itemID == lastItemID && itemSection == lastItemSection;

            if (condition) {
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.eView.setVisibility(View.VISIBLE);

                // This reads the playing item through newInstance with this adapter's list. Bars
                // animate only when that item's id equals this row's id, so a highlighted but
                // paused row shows static bars.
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
                // These resets are needed for recycled views; without them, a stale highlight or
                // animation would appear on unrelated rows.
                holder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                holder.eView.setVisibility(View.INVISIBLE);
                holder.eView.stopBars();
            }

        } catch (Exception e) {
            // Errors are only printed; the row then keeps the appearance left from its previous
            // binding.
            e.printStackTrace();
        }
    }

    @Override
    protected void setListener(ViewHolder holder) {
        // Download drawable on the action button; duration, play area and extra area all start
        // playback with false as the third argument.
        holder.icLoadIM.setBackgroundResource(R.drawable.download);
        holder.duration.setOnClickListener(view -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, false);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });
        holder.playFL.setOnClickListener(v -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, false);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });

        holder.playExtraLL.setOnClickListener(v -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, false);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });


        // Long presses on the same three areas report the item and return true, which consumes the
        // event.
        holder.duration.setOnLongClickListener(view -> {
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

        holder.playExtraLL.setOnLongClickListener(v -> {
            if (pListener != null) {
                pListener.onItemLongPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
            return true;
        });

        holder.loadingFL.setOnClickListener(v -> {
            if (pListener != null) {
                // Only the item is passed; this adapter changes no rows on a download click.
                pListener.onDownloadButtonPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });
    }

    /**
     * New rows are appended after the current ones. For example, with 20 rows and a page of 10,
     * the list grows to 30 and notifyItemRangeInserted(20, 10) is sent. The same page is then
     * added to the shared playlist, so both stay in step.
     */
    public void addNewPage(List<MusicItem> list) {
        musicItemList.addAll(list);
        Log.e("LIST", String.valueOf(musicItemList.size()));
        notifyItemRangeInserted(musicItemList.size() - list.size(), list.size());
        PlaylistHolder.getInstance().addInPlaylist(list);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any HashMap payload from PlaylistHolder causes a full rebind to refresh highlights; its
        // keys and values are not read.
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
}

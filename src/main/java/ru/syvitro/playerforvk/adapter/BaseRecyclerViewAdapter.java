/*
 * Shows a list of music tracks in a RecyclerView and leaves playback highlighting, click wiring
 * and playlist subscription to subclasses through three abstract hooks. The constructor stores the
 * list and calls subscribeOnObservables. Each bind then runs in a fixed order: it stores the item
 * on the holder, calls bindPlayButton, fills title, artist, duration and a circular cover, and
 * finally calls setListener. The adapter also implements java.util.Observer, so subclasses can
 * register it with an Observable and rebind rows when notified.
 */
package ru.syvitro.playerforvk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.List;
import java.util.Observer;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;
import ru.syvitro.playerforvk.transform.CircleTransformation;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder> implements Observer {

    private static final String TAG = BaseRecyclerViewAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Package-private so subclass click handlers can forward events to it; it may be null, and the
     * subclasses check for that before each call.
     */
    final MusicItemListener pListener;
    /**
     * Scratch values written on every bind and read only within that same bind; no state carries
     * over between rows.
     */
    private String minutes;
    private String seconds;

    /**
     * Public, and held by reference rather than copied, so outside code and subclasses that change
     * this list change what the adapter shows; getItemCount reads its size directly.
     */
    public List<MusicItem> musicItemList;


    public BaseRecyclerViewAdapter(Context context, List<MusicItem> items, MusicItemListener listener) {
        this.context = context;
        musicItemList = items;
        pListener = listener;
        // Runs inside the superclass constructor, before any subclass constructor body, so an
        // override must not rely on subclass fields; a subclass's own context field is still null
        // at this point.
        subscribeOnObservables();
    }

    @Override
    public BaseRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bind(holder, position);
    }

    @SuppressLint("SetTextI18n")
    private void bind(ViewHolder holder, int position) {

        // Must be set first, because bindPlayButton and the click handlers installed by
        // setListener read holder.itemMI rather than the position.
        holder.itemMI = musicItemList.get(position);
        Log.d(TAG, "onBindViewHolder: " + holder.itemMI.getTitle());

        bindPlayButton(holder);

        holder.title.setText(holder.itemMI.getTitle());
        holder.artist.setText(holder.itemMI.getArtist());

        // The duration must parse as a decimal int; a NumberFormatException here is not caught and
        // leaves bind. The minutes string is parsed back to an int so the seconds can be derived
        // from the same total.
        minutes = Helper.getMinutes(Integer.parseInt(holder.itemMI.getDuration()));
        seconds = Helper.getSeconds(Integer.parseInt(holder.itemMI.getDuration()), Integer.parseInt(minutes));
        holder.duration.setText(minutes + ":" + seconds);

        // Uses the default ic_def drawable both when there is no image and when building the image
        // request throws; every path applies CircleTransformation.
        try {
            if (holder.itemMI.getImage() != null) {
                Picasso.with(context).load(holder.itemMI.getImage()).transform(new CircleTransformation()).into(holder.icIM);
            } else {
                Picasso.with(context).load(R.drawable.ic_def).transform(new CircleTransformation()).into(holder.icIM);
            }
        } catch (Exception e) {
            Picasso.with(context).load(R.drawable.ic_def).transform(new CircleTransformation()).into(holder.icIM);
        }

        // Called on every bind, so listeners on a recycled view are replaced each time and always
        // read the holder's current item.
        setListener(holder);
    }

    @Override
    public int getItemCount() {
        return musicItemList.size();
    }


    protected abstract void bindPlayButton(ViewHolder holder);

    protected abstract void setListener(ViewHolder holder);

    protected abstract void subscribeOnObservables();


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icIM;
        ImageView icLoadIM;
        View view;
        FrameLayout loadingFL;
        TextView title;
        TextView artist;
        LinearLayout itemLL;
        TextView duration;
        FrameLayout playFL;
        LinearLayout playExtraLL;
        MusicItem itemMI;
        EqualizerView eView;

        /**
         * Looks up every child view once, when the holder is created; binding only updates their
         * contents.
         */
        ViewHolder(View view) {
            super(view);
            this.view = view;
            icLoadIM = (ImageView) view.findViewById(R.id.ic_download);
            title = (TextView) view.findViewById(R.id.item_title);
            artist = (TextView) view.findViewById(R.id.item_artist);
            duration = (TextView) view.findViewById(R.id.item_duration);
            icIM = (ImageView) view.findViewById(R.id.item_icon);
            itemLL = (LinearLayout) view.findViewById(R.id.item_background);
            playFL = (FrameLayout) view.findViewById(R.id.playlist_item_play_layout);
            playExtraLL = (LinearLayout) view.findViewById(R.id.playlist_item_play_layout_p);
            loadingFL = (FrameLayout) view.findViewById(R.id.fl_download);
            eView = (EqualizerView) view.findViewById(R.id.equalizer_view_item);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}

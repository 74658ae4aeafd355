/*
 * Scans a folder on external storage and shows each audio file found there as a track in a
 * swipe-to-refresh list. actionGet does the work: it turns file names and duration metadata into
 * MusicItem objects, stores them in the shared PlaylistHolder and attaches a fresh
 * DownloadedAdapter. It runs when the view is created, on each swipe refresh, and whenever the
 * page becomes visible after its view exists. onAttach must have stored the activity as
 * MusicItemListener before any adapter is built.
 */
package ru.syvitro.playerforvk.fragment;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.adapter.DownloadedAdapter;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;

public class DownloadedFragment extends Fragment {

    private static final String TAG = DownloadedFragment.class.getSimpleName();
    private MusicItemListener pListener;
    private List<MusicItem> list;
    private SwipeRefreshLayout refreshLayout;
    private File f;
    private File[] files;
    private MusicItem item;
    private TextView imgEmpty;
    private RecyclerView rView;

    public DownloadedFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_down, container, false);
        initializeComponents(view);
        // The spinner is switched on before the first scan; every branch of actionGet switches it
        // off again.
        refreshLayout.setRefreshing(true);
        actionGet();
        refreshLayout.setOnRefreshListener(() -> actionGet());
        return view;
    }

    private void actionGet() {
        // The folder is the storage root with the file_path string appended as is, so any
        // separator has to be part of that string.
        f = new File(Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.file_path));
        f = new File(f.getAbsolutePath());
        // listFiles gives null when the folder does not exist or cannot be read, and an empty
        // array when it holds nothing; the two outer else branches handle those cases.
        files = f.listFiles();
        list = new ArrayList<>();
        if (files != null) {
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        item = new MusicItem();
                        // File names are split on " - ": "Artist - Song.mp3" gives artist "Artist"
                        // and title "Song.mp3", extension included. A name without the separator
                        // has no second part, so index 1 throws and the file is skipped.
                        item.setArtist(files[i].getName().split(" - ")[0]);
                        item.setTitle(files[i].getName().split(" - ")[1]);
                        item.setUri(files[i].getAbsolutePath());
                        // _id is the index among all files, not the position in list, so skipped
                        // files leave gaps: if file 0 is skipped, the first track has _id 1.
                        item.set_id(i);
                        // Section 3 marks tracks from this folder; the account list uses 1 and
                        // album tracks use 2.
                        item.setSection(3);
                        item.setUrl("");
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(getActivity(), Uri.fromFile(files[i]));
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();
                        // Duration metadata is in milliseconds and integer division drops the
                        // rest: "215999" becomes "215". A file with no duration gives null,
                        // parseInt throws and the file is left out.
                        item.setDuration(String.valueOf(Integer.parseInt(time) / 1000));
                        list.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Without a listener the list is built but neither shown nor stored.
                if (pListener != null) {
                    PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                    if (playlistHolder == null)
                        playlistHolder = PlaylistHolder.newInstance(new ArrayList<>());
                    // The scanned list replaces the shared playlist and is the same object the
                    // adapter receives.
                    playlistHolder.setPlaylist(list);
                    rView.setAdapter(new DownloadedAdapter(getActivity(), list, pListener));
                    registerForContextMenu(rView);
                    refreshLayout.setRefreshing(false);
                    // Files that are not tracks leave the list empty, which shows the label.
                    imgEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                imgEmpty.setVisibility(View.VISIBLE);
                rView.setAdapter(new DownloadedAdapter(getActivity(), list, pListener));
                registerForContextMenu(rView);
                refreshLayout.setRefreshing(false);
            }
        } else {
            imgEmpty.setVisibility(View.VISIBLE);
            rView.setAdapter(new DownloadedAdapter(getActivity(), list, pListener));
            registerForContextMenu(rView);
            refreshLayout.setRefreshing(false);
        }
    }

    private void initializeComponents(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        imgEmpty = (TextView) view.findViewById(R.id.img_empty);
        rView = (RecyclerView) view.findViewById(R.id.rv_downloaded);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach() called with: context = [" + activity + "]");
        if (activity instanceof MusicItemListener) {
            pListener = (MusicItemListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rescans every time the page becomes visible to the user. The pager may say so before the
        // view exists, and onCreateView scans then.
        if (isVisibleToUser && getView() != null) {
            actionGet();
        }
    }
}

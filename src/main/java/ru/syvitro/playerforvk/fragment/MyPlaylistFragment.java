/*
 * Shows the user's audio albums and, after one is tapped, the tracks in that album, both in one
 * RecyclerView under a swipe refresh. getData fetches albums with audio.getAlbums and fills a
 * PlayListAdapter; tapping an album calls getMusicList, which shows the head bar with its title
 * and fetches its tracks with audio.get. Each mode points the refresh listener at itself, so a
 * swipe reloads whatever is on screen. The shared PlaylistHolder's playlistOpen flag records which
 * mode is showing; goBack, reached by the back view or a true Boolean on the EventBus, clears it
 * and reloads the albums.
 */
package ru.syvitro.playerforvk.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.adapter.MusicAdapter;
import ru.syvitro.playerforvk.adapter.PlayListAdapter;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;
import ru.syvitro.playerforvk.model.PlayList;

public class MyPlaylistFragment extends Fragment {

    private static final String TAG = MyPlaylistFragment.class.getSimpleName();
    private MusicItem music;
    private List<MusicItem> list;
    private List<PlayList> playLists;
    private MusicItemListener pListener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refLayout;
    private MusicAdapter musicAdapter;
    private PlayListAdapter playListAdapter;
    private TextView emptyImage, title;
    private LinearLayout head;
    private FrameLayout back;
    private PlaylistHolder playlistHolder;

    public MyPlaylistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_playlist, container, false);
        initializeComponents(view);
        // Album mode starts with the head bar hidden; only getMusicList shows it.
        head.setVisibility(View.GONE);
        refLayout.setRefreshing(true);
        getData();
        back.setOnClickListener(v -> goBack());
        return view;
    }

    private void getData() {
        // Each album load points the swipe listener back at getData, replacing the album listener
        // set by getMusicList.
        refLayout.setOnRefreshListener(() -> getData());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("ACCESS_TOKEN", "NA");
        String userID = preferences.getString("USER_ID", "NA");
        // audio.getAlbums with owner_id set to the stored user id lists that account's albums;
        // missing preferences are sent as "NA".
        VKRequest vkRequestAdd = VKApi.audio().getAlbums(VKParameters.from("access_token", token, "owner_id", userID));
        vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = response.json.getJSONObject("response");
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    playLists = new ArrayList<>();
                    PlayList playList;
                    // A record missing id, owner_id or title throws JSONException, which skips the
                    // rest of this block, so no album is shown at all and the empty label appears.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        playList = new PlayList();
                        playList.setId(jsonArray.getJSONObject(i).getString("id"));
                        playList.setOwnerID(jsonArray.getJSONObject(i).getString("owner_id"));
                        playList.setTitle(jsonArray.getJSONObject(i).getString("title"));
                        playLists.add(playList);
                    }
                    // The holder is kept in a field because the click handler and goBack both set
                    // its playlistOpen flag.
                    playlistHolder = PlaylistHolder.getInstance();
                    if (playlistHolder == null)
                        playlistHolder = PlaylistHolder.newInstance(new ArrayList<>());
                    if (recyclerView != null) {
                        // Tapping an album clears the list at once, shows the spinner, requests
                        // its tracks and marks an album as open, so the track response will be
                        // drawn.
                        playListAdapter = new PlayListAdapter(getActivity(), playLists, (items, position) -> {
                            if (recyclerView != null) {
                                recyclerView.setAdapter(null);
                            }
                            refLayout.setRefreshing(true);
                            getMusicList(items.get(position));
                            playlistHolder.setPlaylistOpen(true);
                        });
                        recyclerView.setAdapter(playListAdapter);
                        registerForContextMenu(recyclerView);
                        refLayout.setRefreshing(false);
                        if (playLists != null) {
                            if (playLists.size() == 0)
                                emptyImage.setVisibility(View.VISIBLE);
                            else
                                emptyImage.setVisibility(View.INVISIBLE);
                        } else {
                            emptyImage.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the spinner stops and the label shows over whatever the
                    // list held; after goBack that is an empty list.
                    e.printStackTrace();
                    refLayout.setRefreshing(false);
                    emptyImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // Network or API errors only stop the spinner; the list stays as it was, which
                // after goBack is empty.
                refLayout.setRefreshing(false);
                Log.e(TAG, String.valueOf(error));
            }
        });
    }

    private void getMusicList(PlayList play) {
        // A null title keeps the head bar's previous text.
        if (play.getTitle() != null) {
            title.setText(play.getTitle());
        }
        head.setVisibility(View.VISIBLE);
        // The swipe listener now reloads this album, captured in the lambda, until goBack or
        // getData replaces it.
        refLayout.setOnRefreshListener(() -> getMusicList(play));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("ACCESS_TOKEN", "NA");
        // Only the token comes from preferences; the owner and album ids come from the tapped
        // PlayList.
        VKRequest vkRequestAdd = VKApi.audio().get(VKParameters.from("access_token", token, "owner_id", play.getOwnerID(), "album_id", play.getId()));
        vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // A body without "response" or "items" shows an empty album. A record missing a
                // key ends the loop, keeping the items parsed before it.
                list = new ArrayList<>();
                try {
                    JSONObject jsonObject = response.json.getJSONObject("response");
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    if (jsonArray != null) {
                        JSONObject jsonModel;
                        int _id = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonModel = jsonArray.getJSONObject(i);
                            music = new MusicItem();
                            music.setId(jsonModel.getString("id"));
                            music.setOwner_id(jsonModel.getString("owner_id"));
                            music.setArtist(jsonModel.getString("artist"));
                            music.setTitle(jsonModel.getString("title"));
                            music.setDuration(jsonModel.getString("duration"));
                            music.setUrl(jsonModel.getString("url"));
                            music.setUri("");
                            // _id starts at 0, so it equals the track's position in the album
                            // list.
                            music.set_id(_id + i);
                            // Section 2 marks album tracks; the account list uses 1 and downloaded
                            // files 3.
                            music.setSection(2);
                            list.add(music);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This only makes sure a holder exists; the track list itself goes to the adapter
                // alone.
                PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                if (playlistHolder == null)
                    PlaylistHolder.newInstance(new ArrayList<>());
                // After back, the album list has replaced the album, and its late tracks are dropped.
                if (recyclerView != null && PlaylistHolder.getInstance().isPlaylistOpen()) {
                    // A new adapter replaces the one for the previous album or the album list.
                    musicAdapter = new MusicAdapter(getActivity(), list, pListener);
                    registerForContextMenu(recyclerView);
                    recyclerView.setAdapter(musicAdapter);
                    refLayout.setRefreshing(false);
                    if (list != null) {
                        if (list.size() == 0)
                            emptyImage.setVisibility(View.VISIBLE);
                        else
                            emptyImage.setVisibility(View.INVISIBLE);
                    } else {
                        emptyImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // The tapped album's list was already cleared, so an error leaves an empty list
                // under the head bar; a swipe retries the same album.
                refLayout.setRefreshing(false);
                Log.e(TAG, "onError: " + error);
            }
        });
    }

    private void initializeComponents(View view) {
        refLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refLayout.setColorSchemeResources(R.color.colorAccent);
        emptyImage = (TextView) view.findViewById(R.id.empty_image);
        head = (LinearLayout) view.findViewById(R.id.head);
        back = (FrameLayout) view.findViewById(R.id.back);
        title = (TextView) view.findViewById(R.id.title);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_my_playlist);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop; a Boolean posted while it is
        // stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN mode runs this on the main thread, which goBack needs because it changes views. A false
     * value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Boolean isPlaylistOpen) {
        if (isPlaylistOpen)
            goBack();
    }

    private void goBack() {
        if (recyclerView != null) {
            // Clearing the adapter first empties the screen while the albums load.
            recyclerView.setAdapter(null);
        }
        refLayout.setRefreshing(true);
        // Hiding the head bar puts the screen back into album mode, where its title and back view
        // are not shown.
        head.setVisibility(View.GONE);
        getData();
        // Unlike the click handler, which sets the flag, this clears it; the track callback checks
        // the flag before drawing anything.
        playlistHolder.setPlaylistOpen(false);
    }
}

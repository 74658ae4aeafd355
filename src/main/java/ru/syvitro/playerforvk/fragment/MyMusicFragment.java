/*
 * Fetches the signed-in account's audio list from the VK API and shows it as tracks in a
 * swipe-to-refresh RecyclerView. getData reads the token and user id from default shared
 * preferences and sends audio.get; the response callback turns each JSON item into a MusicItem,
 * then attaches a new MusicAdapter and sets the empty label. It runs once when the view is created
 * and again on each swipe. The list is handed only to the adapter; the PlaylistHolder step merely
 * makes sure a holder exists.
 */
package ru.syvitro.playerforvk.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.adapter.MusicAdapter;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;

public class MyMusicFragment extends Fragment {

    private static final String TAG = MyMusicFragment.class.getSimpleName();
    private MusicItem music;
    private List<MusicItem> list;
    private MusicItemListener pListener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refLayout;
    private MusicAdapter musicAdapter;
    private TextView emptyImage;

    public MyMusicFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_music, container, false);
        initializeComponents(view);
        getData();
        refLayout.setOnRefreshListener(() -> getData());
        return view;
    }

    private void getData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Missing values fall back to the string "NA", which is sent in the request unchanged.
        String token = preferences.getString("ACCESS_TOKEN", "NA");
        String userID = preferences.getString("USER_ID", "NA");
        // owner_id set to the stored user id asks for that account's own audio.
        VKRequest vkRequestAdd = VKApi.audio().get(VKParameters.from("access_token", token, "owner_id", userID));
        vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // The body is expected as {"response": {"items": [...]}}; a missing key throws
                    // JSONException before list is replaced, so list keeps the previous result, or
                    // stays null on the first load.
                    JSONObject jsonObject = response.json.getJSONObject("response");
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    list = new ArrayList<>();
                    if (jsonArray != null) {
                        JSONObject jsonModel;
                        int _id = 0;
                        // A record lacking any of the six keys throws inside the loop; tracks
                        // parsed before it stay in list and are shown.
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
                            // _id starts at 0, so each track's _id equals its position in the
                            // list.
                            music.set_id(_id + i);
                            // Section 1 marks tracks from the account list; album tracks use 2 and
                            // downloaded files 3.
                            music.setSection(1);
                            list.add(music);
                        }
                    }
                } catch (Exception e) {
                    // Errors are only printed; the display code below still runs with whatever
                    // list holds.
                    e.printStackTrace();
                }
                PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                if (playlistHolder == null)
                    PlaylistHolder.newInstance(new ArrayList<>());
                if (recyclerView != null) {
                    // A new adapter is built for every response, so the previous one is dropped
                    // rather than updated.
                    musicAdapter = new MusicAdapter(getActivity(), list, pListener);
                    registerForContextMenu(recyclerView);
                    recyclerView.setAdapter(musicAdapter);
                    refLayout.setRefreshing(false);
                    // list is null only when parsing failed before any list was created; that case
                    // shows the label just like an empty list.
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
                // Errors are logged and the spinner stops. The list already shown stays as it is.
                refLayout.setRefreshing(false);
                Log.e(TAG, "onError: " + error);
            }
        });
    }

    private void initializeComponents(View view) {
        refLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refLayout.setColorSchemeResources(R.color.colorAccent);
        emptyImage = (TextView) view.findViewById(R.id.empty_image);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_my_music);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach() called with: context = [" + activity + "]");
        if (activity instanceof MusicItemListener) {
            // An activity that is not a MusicItemListener makes attaching throw, so pListener is
            // set before onCreateView builds any adapter.
            pListener = (MusicItemListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
}

/*
 * Runs VK audio searches for a typed query and shows the results in a paged list, 30 tracks per
 * request, with offset taken from currentPage. Searches start from the keyboard's search action,
 * from pull-to-refresh, from the query saved under "QUERY" in default shared preferences when the
 * view is built, and from scrolling near the list's end. Each response goes through a page-0 path,
 * which builds a new MusicAdapter and makes sure a PlaylistHolder exists, or an append path, which
 * adds the page to both the adapter and the holder. A VK error closes the host activity and opens
 * LoginActivity. With no network, a toast and a snackbar offer a retry.
 */
package ru.syvitro.playerforvk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.activity.LoginActivity;
import ru.syvitro.playerforvk.adapter.MusicAdapter;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.model.MusicItem;

/**
 * Paging state lives in currentPage and countPages, and both search methods and the scroll
 * listener share it, so any of them can change what the next request fetches.
 */
public class SearchFragment extends BasePlaylistFragment {

    private static final String TAG = SearchFragment.class.getSimpleName();

    private EditText sViewET;
    private SharedPreferences preferences;
    private ImageView icSearchIM;
    /**
     * query is the text last submitted or restored. lastQuery is the value read from preferences
     * at start. token is the stored access token, or the literal "NA" when none is stored.
     */
    private String token, query, lastQuery;
    /**
     * currentPage is the zero-based page index. countPages is totalCount / 30, rounded down, and
     * is recomputed from every response.
     */
    private int currentPage = 0, countPages, totalCount;
    private TextView emptyImage;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refLayout;
    /**
     * Scratch reference reused for each parsed track; only the lists keep the items.
     */
    private MusicItem music;
    private MusicAdapter musicAdapter;
    /**
     * Set when the scroll listener asks for another page and cleared by actionSearchLast's
     * callbacks, so one scroll burst cannot queue several page requests.
     */
    private boolean isLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search, container, false);
        // Must run before the listener setup below, which uses sViewET, icSearchIM, refLayout and
        // recyclerView.
        initializeComponents(view);
        searchViewTextChangeListener();
        searchViewEditorClickListener();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no stored token, the string "NA" is sent as access_token and the request goes out
        // anyway.
        token = preferences.getString("ACCESS_TOKEN", "NA");
        icSearchIM.setOnClickListener(v -> {
            // The tag is set only by the text watcher on Jelly Bean and later, so on older systems
            // tapping the icon never clears the text.
            if (icSearchIM.getTag() != null && icSearchIM.getTag().toString().equals("close"))
                sViewET.setText("");
        });
        // "NA" marks "nothing saved", so a real saved query of exactly NA is not rerun at start.
        lastQuery = preferences.getString("QUERY", "NA");
        // Runs with currentPage 0, so the response builds a fresh adapter rather than appending.
        // The saved query is also the one pull-to-refresh reloads until the user types another.
        if (!lastQuery.equals("NA")) {
            query = lastQuery;
            actionSearchLast(lastQuery);
        }

        // Pull-to-refresh restarts from page 0 with the saved or last typed query. Without either,
        // query is null and isEmpty() throws here; the catch then just stops the spinner.
        refLayout.setOnRefreshListener(() -> {
            try {
                if (!query.isEmpty()) {
                    // Resetting the page makes the response take the page-0 path and replace the
                    // adapter instead of appending.
                    currentPage = 0;
                    actionSearch();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.message_query_empty), Toast.LENGTH_SHORT).show();
                    refLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                refLayout.setRefreshing(false);
            }
        });

        // Loads the next page when the user scrolls down close to the end of the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Log.d(TAG, "onScrollStateChanged: RecyclerView.SCROLL_STATE_DRAGGING");
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger loading; upward scrolls and layout passes with
                // dy 0 are ignored.
                if (dy > 0) {
                    // Float values make the percent a real division; visiblePercent is only
                    // logged.
                    float totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    float lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                    float visiblePercent = 100 * lastPosition / totalItemCount;
                    // Example: 30 items with last fully visible position 28 gives 2 < 3 and loads
                    // more. With totalCount 95, countPages is 3, so pages 1, 2 and 3 (offsets 30,
                    // 60, 90) are fetched, then 3 > 3 stops it.
                    if (totalItemCount - lastPosition < 3 && countPages > currentPage && !isLoading) {
                        Log.d(TAG, "onScrolled: visiblePercent = " + visiblePercent);
                        // The page is raised before the request, so actionSearchLast computes the
                        // new offset and takes its append path, since currentPage is no longer 0.
                        currentPage++;
                        // Reads the query saved in preferences, not the field. Both searches save
                        // it, so this is the last searched text.
                        actionSearchLast(preferences.getString("QUERY", "NA"));
                        isLoading = true;
                    }
                }
            }
        });

        return view;
    }

    private void searchViewEditorClickListener() {
        // The listener reacts only to the keyboard's search key and returns true just for that
        // action, so other actions keep their default handling.
        sViewET.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The focused view's window token is what hideSoftInputFromWindow needs to close
                // the keyboard.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    assert imm != null;
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // An empty submission still stores "" in query, so a later pull-to-refresh shows
                // the toast instead of hitting a null query.
                query = sViewET.getText().toString();
                if (!query.isEmpty()) {
                    currentPage = 0;
                    actionSearch();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.message_query_empty), Toast.LENGTH_SHORT).show();
                // Marks the search action as consumed even when the query was empty and no request
                // was made.
                handled = true;
            }
            return handled;
        });
    }

    /**
     * Searches for q at the current page and, unlike actionSearch, clears isLoading on both
     * callbacks. On a page-0 result it saves q as the last query, but only after the list is
     * rebuilt.
     */
    private void actionSearchLast(final String q) {
        refLayout.setRefreshing(true);
        if (isAdded() && Helper.getInstance(getActivity()).isNetworkReady()) {
            // Offset is currentPage * 30; page 2 asks for items starting at 60.
            VKRequest vkRequest = VKApi.audio().search(VKParameters.from("q", q, "auto_complete", 1,
                    "offset", currentPage * 30, "access_token", token));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    refLayout.setRefreshing(false);
                    isLoading = false;
                    // Appends only when a list already exists and this is not the first page. Page
                    // 0, or no adapter yet, rebuilds the list.
                    if (musicAdapter != null && currentPage != 0) {
                        Log.e(TAG, "count: " + String.valueOf(musicAdapter.getItemCount()));
                        // A body without "response" or "items" adds nothing, not the last page again.
                        musicItemList = new ArrayList<>();
                        try {
                            JSONObject jsonResponse = response.json.getJSONObject("response");
                            totalCount = jsonResponse.getInt("count");
                            // Integer division: totalCount 95 gives countPages 3, and 60 gives 2.
                            countPages = totalCount / 30;
                            JSONArray items = jsonResponse.getJSONArray("items");
                            if (items != null) {
                                int _id = 0;
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject jsonModel = items.getJSONObject(i);
                                    music = new MusicItem();
                                    music.setId(jsonModel.getString("id"));
                                    music.setOwner_id(jsonModel.getString("owner_id"));
                                    music.setArtist(jsonModel.getString("artist"));
                                    music.setTitle(jsonModel.getString("title"));
                                    music.setDuration(jsonModel.getString("duration"));
                                    music.setUrl(jsonModel.getString("url"));
                                    music.setUri("");
                                    // Numbers continue from the rows already shown. With 30 rows,
                                    // the new items get 30, 31 and so on, because the count is
                                    // read before addNewPage.
                                    music.set_id(_id + i + musicAdapter.getItemCount());
                                    music.setSection(0);
                                    musicItemList.add(music);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // This path checks the holder for null and skips adding when none exists.
                        // actionSearch's append path does not check.
                        PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                        if (playlistHolder != null)
                            playlistHolder.addInPlaylist(musicItemList);

                        if (recyclerView != null) {
                            // The new items go into the existing adapter, so the scroll position
                            // and earlier pages stay in place.
                            musicAdapter.addNewPage(musicItemList);
                            // The label shows only when no page so far had any result.
                            if (musicItemList != null) {
                                if (musicAdapter.getItemCount() == 0)
                                    emptyImage.setVisibility(View.VISIBLE);
                                else
                                    emptyImage.setVisibility(View.INVISIBLE);
                            } else
                                emptyImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Page-0 path: a fresh list that replaces everything shown.
                        musicItemList = new ArrayList<>();
                        try {
                            JSONObject jsonResponse = response.json.getJSONObject("response");
                            totalCount = jsonResponse.getInt("count");
                            countPages = totalCount / 30;
                            JSONArray items = jsonResponse.getJSONArray("items");
                            if (items != null) {
                                int _id = 0;
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject jsonModel = items.getJSONObject(i);
                                    music = new MusicItem();
                                    music.setId(jsonModel.getString("id"));
                                    music.setOwner_id(jsonModel.getString("owner_id"));
                                    music.setArtist(jsonModel.getString("artist"));
                                    music.setTitle(jsonModel.getString("title"));
                                    music.setDuration(jsonModel.getString("duration"));
                                    music.setUrl(jsonModel.getString("url"));
                                    music.setUri("");
                                    // Numbering starts at 0 for a new result set.
                                    music.set_id(_id + i);
                                    music.setSection(0);
                                    musicItemList.add(music);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // This path adds no tracks to the holder; it only creates an empty one if
                        // none exists, which the append paths later add to.
                        PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                        if (playlistHolder == null)
                            PlaylistHolder.newInstance(new ArrayList<MusicItem>());

                        if (recyclerView != null) {
                            // A new adapter replaces any earlier one; pListener is handed through
                            // for item actions.
                            musicAdapter = new MusicAdapter(getActivity(), musicItemList, pListener);
                            recyclerView.setAdapter(musicAdapter);
                            // Registered again with each new adapter so long-press menus keep
                            // working on the rebuilt list.
                            registerForContextMenu(recyclerView);

                            // Only a page-0 result that reached a live list saves q, so the next
                            // start reruns it.
                            preferences.edit().putString("QUERY", q).apply();

                            if (musicItemList != null) {
                                if (musicItemList.size() == 0)
                                    emptyImage.setVisibility(View.VISIBLE);
                                else
                                    emptyImage.setVisibility(View.INVISIBLE);
                            } else
                                emptyImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Log.e(TAG, String.valueOf(error));
                    refLayout.setRefreshing(false);
                    isLoading = false;
                    if (getActivity() != null) {
                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } else if (isAdded() && getActivity() != null) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.message_network), Toast.LENGTH_SHORT).show();
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.message_error, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(getResources().getColor(R.color.colorAccent))
                    .setAction(R.string.txt_restart, v -> actionSearchLast(q))
                    .show();
            refLayout.setRefreshing(false);
        }
    }

    /**
     * Searches for the query field at the current page. The query is saved to preferences before
     * the network check, so even a failed attempt becomes the query restored on the next start.
     */
    private void actionSearch() {
        refLayout.setRefreshing(true);
        preferences.edit().putString("QUERY", query).apply();
        if (isAdded() && Helper.getInstance(getActivity()).isNetworkReady()) {
            VKRequest vkRequest = VKApi.audio().search(VKParameters.from("q", query, "auto_complete", 1,
                    "offset", currentPage * 30, "access_token", token));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    refLayout.setRefreshing(false);
                    // Same page choice as actionSearchLast. This method never touches isLoading.
                    if (musicAdapter != null && currentPage != 0) {
                        musicItemList = new ArrayList<>();
                        try {
                            JSONObject jsonResponse = response.json.getJSONObject("response");
                            totalCount = jsonResponse.getInt("count");
                            countPages = totalCount / 30;
                            JSONArray items = jsonResponse.getJSONArray("items");
                            if (items != null) {
                                int _id = 0;
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject jsonModel = items.getJSONObject(i);
                                    music = new MusicItem();
                                    music.setId(jsonModel.getString("id"));
                                    music.setOwner_id(jsonModel.getString("owner_id"));
                                    music.setArtist(jsonModel.getString("artist"));
                                    music.setTitle(jsonModel.getString("title"));
                                    music.setDuration(jsonModel.getString("duration"));
                                    music.setUrl(jsonModel.getString("url"));
                                    music.setUri("");
                                    music.set_id(_id + i + musicAdapter.getItemCount());
                                    music.setSection(0);
                                    musicItemList.add(music);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Relies on a holder already existing; the page-0 path creates one when it
                        // is missing.
                        PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                        playlistHolder.addInPlaylist(musicItemList);

                        if (recyclerView != null) {
                            musicAdapter.addNewPage(musicItemList);
                            // The label shows only when no page so far had any result.
                            if (musicItemList != null) {
                                if (musicAdapter.getItemCount() == 0)
                                    emptyImage.setVisibility(View.VISIBLE);
                                else
                                    emptyImage.setVisibility(View.INVISIBLE);
                            } else
                                emptyImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        musicItemList = new ArrayList<>();
                        try {
                            JSONObject jsonResponse = response.json.getJSONObject("response");
                            totalCount = jsonResponse.getInt("count");
                            countPages = totalCount / 30;
                            JSONArray items = jsonResponse.getJSONArray("items");
                            if (items != null) {
                                int _id = 0;
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject jsonModel = items.getJSONObject(i);
                                    music = new MusicItem();
                                    music.setId(jsonModel.getString("id"));
                                    music.setOwner_id(jsonModel.getString("owner_id"));
                                    music.setArtist(jsonModel.getString("artist"));
                                    music.setTitle(jsonModel.getString("title"));
                                    music.setDuration(jsonModel.getString("duration"));
                                    music.setUrl(jsonModel.getString("url"));
                                    music.setUri("");
                                    music.set_id(_id + i);
                                    music.setSection(0);
                                    musicItemList.add(music);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                        if (playlistHolder == null)
                            PlaylistHolder.newInstance(new ArrayList<MusicItem>());

                        if (recyclerView != null) {
                            // Replacing the adapter drops all earlier pages; countPages from this
                            // response then limits further scrolling.
                            musicAdapter = new MusicAdapter(getActivity(), musicItemList, pListener);
                            recyclerView.setAdapter(musicAdapter);
                            registerForContextMenu(recyclerView);

                            if (musicItemList != null) {
                                if (musicItemList.size() == 0)
                                    emptyImage.setVisibility(View.VISIBLE);
                                else
                                    emptyImage.setVisibility(View.INVISIBLE);
                            } else
                                emptyImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Log.e(TAG, String.valueOf(error));
                    refLayout.setRefreshing(false);
                    if (getActivity() != null) {
                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } else if (isAdded() && getActivity() != null) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.message_network), Toast.LENGTH_SHORT).show();
            // Anchored to the list rather than the activity's content view, unlike the retry in
            // actionSearchLast.
            Snackbar.make(recyclerView, R.string.message_error, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(getResources().getColor(R.color.colorAccent))
                    .setAction(R.string.txt_restart, view -> actionSearch())
                    .show();
            refLayout.setRefreshing(false);
        }
    }

    private void searchViewTextChangeListener() {
        // Swaps the field's icon between clear and search to match whether there is text.
        sViewET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // setBackground needs Jelly Bean, so older systems keep the original icon and tag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Any edit first switches to the close icon. The check below switches it back
                    // when the field became empty, and the tag tells the click listener which icon
                    // is shown.
                    icSearchIM.setBackground(getResources().getDrawable(R.drawable.close));
                    icSearchIM.setTag("close");
                }
                if (String.valueOf(s).isEmpty())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        icSearchIM.setBackground(getResources().getDrawable(R.drawable.search));
                        icSearchIM.setTag("search");
                    }
            }
        });
    }

    private void getNewTokenWebview() {
    }

    /**
     * Binds the layout's views and sets up the list and refresh spinner. It must run before any
     * listener or search uses these fields.
     */
    private void initializeComponents(View v) {
        sViewET = v.findViewById(R.id.et_search);
        icSearchIM = v.findViewById(R.id.icon_search);

        refLayout = v.findViewById(R.id.refresh_layout);
        refLayout.setColorSchemeResources(R.color.colorAccent);
        emptyImage = v.findViewById(R.id.empty_image);

        recyclerView = v.findViewById(R.id.rv_search);
        // Fixed size lets RecyclerView skip relayout of its own bounds when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        // The scroll listener casts the layout manager to LinearLayoutManager, so it must stay
        // one.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }
}

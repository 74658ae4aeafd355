/*
 * Tests searching from the Search page against the API server that setUp starts before each test.
 * A query is typed and sent as the keyboard's search action, and the list fills asynchronously, so
 * each test polls the row count. The tests cover paging with no repeated results, an empty query,
 * a saved query rerun on a new screen, and reload by pull. They also cover a retry after a network
 * failure, and the redirect to login when the API rejects the token.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.playerforvk.TestSupport.api;
import static ru.syvitro.playerforvk.TestSupport.page;
import static ru.syvitro.playerforvk.TestSupport.pull;
import static ru.syvitro.playerforvk.TestSupport.rows;
import static ru.syvitro.playerforvk.TestSupport.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import ru.syvitro.playerforvk.activity.LoginActivity;
import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.adapter.MusicAdapter;
import ru.syvitro.playerforvk.fragment.SearchFragment;
import ru.syvitro.playerforvk.model.MusicItem;

/**
 * Search runs against the VK API stand-in from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs once, after all the tests in the class.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        TestSupport.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetApp();
        TestSupport.logIn();
    }

    private static View searchPage(MainActivity activity) {
        return page(activity, SearchFragment.class).getView();
    }

    /**
     * onEditorAction with IME_ACTION_SEARCH sends the query as the keyboard's search key would.
     */
    private static void search(View page, String query) {
        EditText field = page.findViewById(R.id.et_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void typedQueryListsMatchesAndNextPageAppendsWithoutRepeats() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = searchPage(activity);
        search(page, "NIGHT");
        // The uppercase query still matches, since each artist is checked below in lowercase for
        // "night". The first load gives 30 rows.
        waitUntil(() -> rows(page, R.id.rv_search) == 30);

        RecyclerView list = page.findViewById(R.id.rv_search);
        // Scrolling far past the end triggers the next page, which brings the total from 30 to 35.
        list.scrollBy(0, 100000);
        waitUntil(() -> rows(page, R.id.rv_search) == 35);
        Set<String> ids = new HashSet<>();
        for (MusicItem item : ((MusicAdapter) list.getAdapter()).musicItemList) {
            assertTrue(item.getArtist().toLowerCase().contains("night"));
            // Set.add returns false for an id already seen, so any repeat across the two pages
            // fails here.
            assertTrue("repeated " + item.getId(), ids.add(item.getId()));
        }
    }

    @Test
    public void emptyQueryShowsMessageAndSendsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = searchPage(activity);
        search(page, "");
        assertEquals(activity.getString(R.string.message_query_empty), ShadowToast.getTextOfLatestToast());
        // rows reports −1 here, which the test expects when the empty query sent no request.
        assertEquals(-1, rows(page, R.id.rv_search));
    }

    @Test
    public void savedQueryRunsAgainOnNewScreenAndPullReloads() throws Exception {
        // The first screen stores "sunrise". A second MainActivity lists its one result without
        // any typing.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(searchPage(first), "sunrise");
        waitUntil(() -> rows(searchPage(first), R.id.rv_search) == 1);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = searchPage(again);
        waitUntil(() -> rows(page, R.id.rv_search) == 1);

        // A track the user adds now matches the typed query on reload.
        search(page, "morning");
        waitUntil(() -> rows(page, R.id.rv_search) == 1);
        // Adds audio 200 of owner 1002 for the logged-in user. Pulling reloads the typed query,
        // and the count goes from 1 to 2.
        api("audio.add", "owner_id=1002&audio_id=200");
        pull(page);
        waitUntil(() -> rows(page, R.id.rv_search) == 2);
    }

    @Test
    public void withoutNetworkSnackbarOffersRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the retry below can run online again.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the search shows a snackbar with message_error.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = searchPage(activity);
        search(page, "night");
        waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.message_error), message.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network info is restored, the snackbar's action repeats the search, and the
        // first page of 30 rows loads.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitUntil(() -> rows(page, R.id.rv_search) == 30);
    }

    @Test
    public void apiErrorSendsUserToLogin() {
        // commit writes synchronously, so the activity built next already uses the token the API
        // rejects.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ACCESS_TOKEN", "unknown").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(searchPage(activity), "night");
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // rows > 0 is false both when the list has no adapter (−1) and when it is empty (0).
        assertFalse(rows(searchPage(activity), R.id.rv_search) > 0);
    }
}

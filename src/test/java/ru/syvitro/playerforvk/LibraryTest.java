/*
 * Robolectric tests of the My music, albums, search sheet and settings pages against the server
 * TestSupport starts. setUp resets the app, logs in and starts the server before every test. The
 * activity is built only in start, so a test can rewrite preferences first. Each test polls the UI
 * with waitUntil and uses api to read or change server data directly, both to add data the app has
 * not loaded yet and to confirm what the app sent.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.syvitro.playerforvk.TestSupport.api;
import static ru.syvitro.playerforvk.TestSupport.page;
import static ru.syvitro.playerforvk.TestSupport.pull;
import static ru.syvitro.playerforvk.TestSupport.row;
import static ru.syvitro.playerforvk.TestSupport.rows;
import static ru.syvitro.playerforvk.TestSupport.waitUntil;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.adapter.MusicAdapter;
import ru.syvitro.playerforvk.adapter.PlayListAdapter;
import ru.syvitro.playerforvk.fragment.MyMusicFragment;
import ru.syvitro.playerforvk.fragment.MyPlaylistFragment;
import ru.syvitro.playerforvk.fragment.SearchFragment;
import ru.syvitro.playerforvk.fragment.SettingsFragment;

/**
 * My music, albums, the track sheet and settings against the VK API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private MainActivity activity;

    /**
     * Runs once after all tests, while startServer runs before each one.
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

    /**
     * Kept out of setUp so unknownTokenEndsInErrorPaths can store a bad token before MainActivity
     * reads it.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void showTab(int position) {
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(position);
    }

    /**
     * Long-presses a track row and waits for its sheet with the size and bitrate filled in.
     */
    private Dialog openSheet(View page, int listId, int position) {
        row(page, listId, position).findViewById(R.id.playlist_item_play_layout_p).performLongClick();
        // The null check guards the casts until the sheet's views exist. Both texts are awaited
        // because they fill in after the sheet opens.
        waitUntil(() -> sheet() != null && sheet().findViewById(R.id.item_size) != null
                && ((TextView) sheet().findViewById(R.id.item_quality)).length() > 0
                && ((TextView) sheet().findViewById(R.id.item_size)).length() > 0);
        return sheet();
    }

    private Dialog sheet() {
        return TestSupport.sheet(activity);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void myMusicListsUserTracksAndPullReloads() throws Exception {
        start();
        View page = page(activity, MyMusicFragment.class).getView();
        // The logged-in user starts with five tracks.
        waitUntil(() -> rows(page, R.id.rv_my_music) == 5);
        // Changes server data without the app knowing, so the list only grows to six after the
        // pull.
        api("audio.add", "owner_id=1002&audio_id=200");
        pull(page);
        waitUntil(() -> rows(page, R.id.rv_my_music) == 6);
    }

    @Test
    public void albumShowsItsTracksUnderHeaderAndBackReturnsToAlbums() {
        start();
        showTab(2);
        View page = page(activity, MyPlaylistFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.rv_my_playlist);
        // One RecyclerView swaps between a PlayListAdapter of albums and a MusicAdapter of tracks,
        // so the adapter type tells which view is shown.
        waitUntil(() -> list.getAdapter() instanceof PlayListAdapter && rows(page, R.id.rv_my_playlist) == 2);

        row(page, R.id.rv_my_playlist, 0).performClick();
        waitUntil(() -> list.getAdapter() instanceof MusicAdapter);
        assertEquals(2, rows(page, R.id.rv_my_playlist));
        // Inside an album, the head with its title and back button is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.head).getVisibility());
        assertEquals("Road trip", ((TextView) page.findViewById(R.id.title)).getText().toString());

        page.findViewById(R.id.back).performClick();
        waitUntil(() -> list.getAdapter() instanceof PlayListAdapter);
        assertEquals(View.GONE, page.findViewById(R.id.head).getVisibility());

        row(page, R.id.rv_my_playlist, 1).performClick();
        waitUntil(() -> list.getAdapter() instanceof MusicAdapter && rows(page, R.id.rv_my_playlist) == 2);
        // System back with an album open returns to the album list instead of finishing the
        // activity.
        activity.onBackPressed();
        waitUntil(() -> list.getAdapter() instanceof PlayListAdapter);
        assertFalse(activity.isFinishing());

        // A failed track request ends the spinner, so a pull can try again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ACCESS_TOKEN", "unknown").commit();
        // The stored token is now unknown, so this album request fails.
        row(page, R.id.rv_my_playlist, 0).performClick();
        SwipeRefreshLayout spinner = page.findViewById(R.id.refresh_layout);
        waitUntil(() -> !spinner.isRefreshing());
    }

    @Test
    public void sheetOfSearchTrackAddsItToMyMusic() throws Exception {
        start();
        View page = page(activity, SearchFragment.class).getView();
        android.widget.EditText field = page.findViewById(R.id.et_search);
        field.setText("night");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A search for night yields 30 rows.
        waitUntil(() -> rows(page, R.id.rv_search) == 30);

        Dialog sheet = openSheet(page, R.id.rv_search, 0);
        // Song 1: 2,448,000 bytes over 153 s.
        assertEquals("2.3 MB", text(sheet, R.id.item_size));
        // 2,448,000 × 8 / 153 = 128,000 bit/s, and 2,448,000 / 1,048,576 ≈ 2.33 MB.
        assertEquals("128kbps", text(sheet, R.id.item_quality));
        // A search result isn't in My music yet, so only adding is offered.
        assertEquals(View.GONE, sheet.findViewById(R.id.rl_remove_from_my_music).getVisibility());
        sheet.findViewById(R.id.rl_add_to_my_music).performClick();
        waitUntil(() -> activity.getString(R.string.message_music_added).equals(ShadowToast.getTextOfLatestToast()));
        // The server's list for user 1001 must now hold the added song.
        assertTrue(api("audio.get", "owner_id=1001").contains("\"title\":\"Song 1\""));
    }

    @Test
    public void sheetOfMyMusicTrackRemovesIt() throws Exception {
        start();
        showTab(1);
        View page = page(activity, MyMusicFragment.class).getView();
        waitUntil(() -> rows(page, R.id.rv_my_music) == 5);
        Dialog sheet = openSheet(page, R.id.rv_my_music, 0);
        // A track already in My music offers only removing.
        assertEquals(View.GONE, sheet.findViewById(R.id.rl_add_to_my_music).getVisibility());
        sheet.findViewById(R.id.rl_remove_from_my_music).performClick();
        waitUntil(() -> activity.getString(R.string.message_music_removed).equals(ShadowToast.getTextOfLatestToast()));
        // The first row, Gruppa krovi, must be gone from the server's list.
        assertFalse(api("audio.get", "owner_id=1001").contains("Gruppa krovi"));
    }

    @Test
    public void settingsShowProfileAndRemoveAdsJoinsGroup() throws Exception {
        start();
        View page = page(activity, SettingsFragment.class).getView();
        waitUntil(() -> ((TextView) page.findViewById(R.id.txt_name)).length() > 0);
        assertEquals("Ivan", ((TextView) page.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Petrov", ((TextView) page.findViewById(R.id.txt_surname)).getText().toString());
        ImageView avatar = page.findViewById(R.id.icon_user);
        // The avatar counts as loaded once its drawable is 200 wide.
        waitUntil(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 200);

        View removeAds = page.findViewById(R.id.btn_remove_ads);
        removeAds.performClick();
        // Hiding the button and writing the preference happen at once, with no wait.
        assertEquals(View.GONE, removeAds.getVisibility());
        // The default of true makes a missing key fail this check, so passing it proves false was
        // written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("remove_ads", true));
        // The join reaches the server later, so membership of group 130168900 is polled. api
        // throws checked exceptions, which the condition rethrows as AssertionError.
        waitUntil(() -> {
            try {
                return api("groups.isMember", "group_id=130168900").equals("{\"response\":1}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void unknownTokenEndsInErrorPaths() {
        // Stored before start so the first requests already carry the unknown token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ACCESS_TOKEN", "unknown").commit();
        start();
        View albums = page(activity, MyPlaylistFragment.class).getView();
        SwipeRefreshLayout spinner = albums.findViewById(R.id.refresh_layout);
        waitUntil(() -> !spinner.isRefreshing());
        // After the failed requests, rows gives -1 for both lists rather than any row count.
        assertEquals(-1, rows(albums, R.id.rv_my_playlist));
        assertEquals(-1, rows(page(activity, MyMusicFragment.class).getView(), R.id.rv_my_music));
        // The profile name stays empty.
        assertEquals("", ((TextView) page(activity, SettingsFragment.class).getView().findViewById(R.id.txt_name)).getText().toString());
    }
}

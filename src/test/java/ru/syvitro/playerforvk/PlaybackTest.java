/*
 * Tests playback from a tapped My music row through MusicService, the player screen, the
 * notification and downloads. setUp logs in and registers a duration for each of the five track
 * URLs with ShadowMediaPlayer. It then opens the My music page and waits for its five rows. After
 * each tap, MusicServiceHost passes the started service intents to the service, and elapse moves
 * the main looper's clock past the service's delay before a track starts. The tests read shared
 * state from the PlaylistHolder singleton, the default shared preferences and the API server's
 * audio lists.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.playerforvk.TestSupport.page;
import static ru.syvitro.playerforvk.TestSupport.rows;
import static ru.syvitro.playerforvk.TestSupport.waitUntil;

import android.app.Application;
import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.activity.PlayerActivity;
import ru.syvitro.playerforvk.back.DownloadTask;
import ru.syvitro.playerforvk.fragment.MyMusicFragment;
import ru.syvitro.playerforvk.fragment.SearchFragment;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.model.MusicItem;

/**
 * Playback from a tapped row through MusicService, the player screen and the notification. The
 * test is the host: it hands each started service intent to the service and binds the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** My music of user 1001 on the stand-in: durations in seconds. */
    private static final int[] DURATIONS = {285, 225, 190, 240, 300};
    /**
     * TITLES[i] belongs to row i, to DURATIONS[i] and to the URL ending 1001_(i+1).mp3.
     */
    private static final String[] TITLES = {"Gruppa krovi", "Zvezda po imeni Solntse", "Gorod zolotoy", "Romans", "Osen"};

    private Application app;
    private MainActivity activity;
    private View myMusic;
    /**
     * JUnit builds a new test instance for each test, so each test starts with a host that has no
     * service yet.
     */
    private final MusicServiceHost host = new MusicServiceHost();

    /**
     * The server is stopped once, after every test in the class has run.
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
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < DURATIONS.length; i++) {
            // For i = 0, the URL ends in 1001_1.mp3 with 285 × 1000 = 285000 ms. The second
            // MediaInfo argument is a preparation delay of zero, so preparing completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.vk.com/audio/1001_" + (i + 1) + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(DURATIONS[i] * 1000, 0));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(1);
        // Page 1 of the pager is the My music tab.
        myMusic = page(activity, MyMusicFragment.class).getView();
        // The rows come from an asynchronous API load, so the test polls until all five are bound.
        waitUntil(() -> rows(myMusic, R.id.rv_my_music) == 5);
        // Any service start made while the screen opened reaches MusicService before a test taps
        // anything.
        host.deliverStartedServices();
    }

    @After
    public void tearDown() {
        // Ends the service built during the test, if there was one.
        host.destroy();
    }

    private View row(int position) {
        return TestSupport.row(myMusic, R.id.rv_my_music, position);
    }

    private void tapRow(int position) {
        // The click only records a service start; delivering it right after is what makes
        // MusicService act on it.
        row(position).findViewById(R.id.playlist_item_play_layout_p).performClick();
        host.deliverStartedServices();
    }

    /** Past the service's delay before it prepares the track. */
    private void elapse(long millis) {
        // idleFor advances the looper's clock and runs every task posted to run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        return host.player();
    }

    private String playingTitle() {
        // Reads the singleton that the service and the screens share for the current track.
        return PlaylistHolder.getInstance().getItemPlaying().getTitle();
    }

    private static String notificationText(Notification notification, int id) {
        // contentView is a RemoteViews; applying it inflates real views, so the shown text can be
        // read.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedRowPlaysAfterDelayWithNotificationAndHighlightThenTapPauses() {
        tapRow(0);
        // Right after the tap, the service has not yet prepared the track, so nothing plays until
        // the 1000 ms elapse.
        assertFalse(player().isPlaying());
        elapse(1000);
        assertTrue(player().isPlaying());

        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals(TITLES[0], notificationText(notification, R.id.title_status));
        assertEquals("Kino", notificationText(notification, R.id.artist_status));

        View row = row(0);
        // The playing row marks its title with the primary color, and its equalizer bars animate
        // alongside the main screen's bars.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary),
                ((TextView) row.findViewById(R.id.item_title)).getCurrentTextColor());
        EqualizerView rowBars = row.findViewById(R.id.equalizer_view_item);
        assertEquals(View.VISIBLE, rowBars.getVisibility());
        assertTrue(rowBars.isAnimating());
        assertTrue(((EqualizerView) activity.findViewById(R.id.equalizer_view)).isAnimating());

        // A second tap on the playing row pauses it rather than restarting it.
        tapRow(0);
        assertFalse(player().isPlaying());
    }

    private PlayerActivity openPlayer() {
        return host.openPlayer(activity);
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * A press of the given length on the app's clock. A held button's thread gets real time for its
     * first seek; a hold under half a second makes no second one.
     */
    private void touch(View button, long holdMillis) throws InterruptedException {
        // obtain's arguments are down time, event time, action, x, y and meta state; only the
        // action matters here.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if (holdMillis > 0) {
            Thread.sleep(400);
            elapse(holdMillis);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The press's thread ends once it wakes and sees the release.
        Thread.sleep(300);
        // A press may start the service, so any intent it sent is delivered before the caller
        // checks playback.
        host.deliverStartedServices();
    }

    private void tap(PlayerActivity player, int id) throws InterruptedException {
        touch(player.findViewById(id), 0);
        // The 1000 ms covers the service's delay before the newly chosen track plays.
        elapse(1000);
    }

    @Test
    public void playerScreenShowsTrackAndItsControlsDrivePlayback() throws Exception {
        tapRow(0);
        elapse(1000);
        PlayerActivity player = openPlayer();
        assertEquals(TITLES[0], text(player, R.id.player_title));
        assertEquals("Kino", text(player, R.id.player_artist));
        // 285 s is 4 min 45 s, shown as "04:45".
        assertEquals("04:45", text(player, R.id.allDuration));
        elapse(3000);
        // The screen updates its position from its own timer, so the test polls until 3000 ms read
        // as "00:03".
        waitUntil(() -> text(player, R.id.currentDuration).equals("00:03"));

        ToggleButton play = player.findViewById(R.id.player_playButton);
        play.performClick();
        assertFalse(player().isPlaying());
        play.performClick();
        assertTrue(player().isPlaying());

        // Next moves 0→1 and previous moves back to 0. Previous from the first track wraps to the
        // last (index 4), and next from the last wraps to the first.
        tap(player, R.id.player_next);
        assertEquals(TITLES[1], playingTitle());
        tap(player, R.id.player_prev);
        assertEquals(TITLES[0], playingTitle());
        tap(player, R.id.player_prev);
        assertEquals(TITLES[4], playingTitle());
        tap(player, R.id.player_next);
        assertEquals(TITLES[0], playingTitle());

        // Past 3 s, previous starts the same track again.
        elapse(4000);
        // After 4000 ms the position is past 3 s, so previous restarts track 0 from near zero
        // instead of moving to track 4.
        tap(player, R.id.player_prev);
        assertEquals(TITLES[0], playingTitle());
        assertTrue(player().getCurrentPosition() < 3000);

        // Holding next or previous seeks by 2 s or 3 s.
        int before = player().getCurrentPosition();
        // A 300 ms hold on next seeks 2000 ms forward while the track plays 300 ms more. From
        // position B it expects B + 2300, within 100 ms.
        touch(player.findViewById(R.id.player_next), 300);
        assertEquals(TITLES[0], playingTitle());
        // The clock runs on by a frame or two while the looper settles.
        assertEquals(before + 2000 + 300, player().getCurrentPosition(), 100);
        elapse(2000);
        before = player().getCurrentPosition();
        touch(player.findViewById(R.id.player_prev), 300);
        // A hold on previous seeks 3000 ms back, and the 300 ms of play during the hold offsets
        // it, giving before − 2700.
        assertEquals(before - 3000 + 300, player().getCurrentPosition(), 100);

        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        // The listener is called directly with fromUser true, and progress counts milliseconds
        // because the bar's max is the duration in ms. So 60000 seeks to 60 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, player().getCurrentPosition(), 100);
    }

    @Test
    public void repeatAndShuffleAreStoredAndApplied() throws Exception {
        tapRow(0);
        elapse(1000);
        PlayerActivity player = openPlayer();

        // The click stores "repeat" as true. Elapsing the full 285000 ms, plus the service's 1000
        // ms delay, ends the track, and the same track plays again.
        player.findViewById(R.id.player_repeat).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("repeat", false));
        elapse(DURATIONS[0] * 1000L);
        elapse(1000);
        assertEquals(TITLES[0], playingTitle());
        assertTrue(player().isPlaying());

        player.findViewById(R.id.player_repeat).performClick();
        // With repeat turned off again by the second click, the same elapse moves on to track 1.
        // The seek bar's max becomes 225 × 1000 = 225000.
        elapse(DURATIONS[0] * 1000L);
        elapse(1000);
        assertEquals(TITLES[1], playingTitle());
        assertEquals(DURATIONS[1] * 1000, ((SeekBar) player.findViewById(R.id.seek_bar)).getMax());

        player.findViewById(R.id.player_shuffle).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shuffle", false));
        // The holder's private shuffled flag is read by reflection to show the setting was
        // applied, not only stored.
        assertTrue(ReflectionHelpers.<Boolean>getField(PlaylistHolder.getInstance(), "shuffled"));
    }

    @Test
    public void infoShareAndRemoveOnPlayerScreen() throws Exception {
        tapRow(0);
        elapse(1000);
        PlayerActivity player = openPlayer();

        player.findViewById(R.id.player_info).performClick();
        // Idling lets the dialog fragment's transaction commit, so findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment info = (android.app.DialogFragment) player.getFragmentManager().findFragmentByTag("dialog");
        View content = info.getDialog().getWindow().getDecorView();
        assertEquals(TITLES[0], ((TextView) content.findViewById(R.id.value_track)).getText().toString());
        // 5,700,000 × 8 / 285 = 160,000 bits per second, shown as 160kbps. 5,700,000 / 1,048,576 ≈
        // 5.44, shown as 5.4 MB. These fields fill in later, so the test polls.
        assertEquals("Kino", ((TextView) content.findViewById(R.id.value_artist)).getText().toString());
        // 5,700,000 bytes over 285 s.
        waitUntil(() -> ((TextView) content.findViewById(R.id.value_quality)).getText().toString().equals("160kbps")
                && ((TextView) content.findViewById(R.id.value_size)).getText().toString().equals("5.4 MB"));

        shadowOf(player).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The started intent is a chooser; the share intent itself sits in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(player.getString(R.string.app_address) + "ru.syvitro.playerforvk", share.getStringExtra(Intent.EXTRA_TEXT));

        // The track is already in My music, so the add button is hidden. Removing it shows a
        // toast, and then the server's audio.get for user 1001 no longer lists the title.
        assertEquals(View.GONE, player.findViewById(R.id.player_add).getVisibility());
        player.findViewById(R.id.player_remove).performClick();
        waitUntil(() -> player.getString(R.string.message_music_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.api("audio.get", "owner_id=1001").contains(TITLES[0]));
    }

    private void clickInNotification(int id) {
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        // Clicking a view inflated from the RemoteViews fires its pending intent, which starts the
        // service. Delivering it after the click makes the service act.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        host.deliverStartedServices();
    }

    @Test
    public void notificationButtonsActOnService() {
        tapRow(0);
        elapse(1000);
        // Play toggles pause and resume, and next and previous each need the 1000 ms delay before
        // the title changes. Close stops the service and its foreground state, and playback stops.
        clickInNotification(R.id.sb_play);
        assertFalse(player().isPlaying());
        clickInNotification(R.id.sb_play);
        assertTrue(player().isPlaying());
        clickInNotification(R.id.sb_next);
        elapse(1000);
        assertEquals(TITLES[1], playingTitle());
        clickInNotification(R.id.sb_previous);
        elapse(1000);
        assertEquals(TITLES[0], playingTitle());
        clickInNotification(R.id.sb_close);
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertTrue(shadowOf(host.service()).isForegroundStopped());
        assertFalse(player().isPlaying());
    }

    @Test
    public void cancelledHoldStopsSeeking() throws Exception {
        tapRow(0);
        elapse(1000);
        PlayerActivity player = openPlayer();
        View next = player.findViewById(R.id.player_next);
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(400);
        // ACTION_CANCEL, sent after the 400 ms in which the hold's thread starts, must end the
        // hold as a release would.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's clock does not move during Thread.sleep, so any later change in position could
        // only come from a seek. 1200 ms spans two of the half-second repeats.
        int position = player().getCurrentPosition();
        // A hold seeks every half second.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, player().getCurrentPosition());
    }

    @Test
    public void nextTrackAfterPauseIsShownPlayingOnPlayerScreen() {
        tapRow(0);
        elapse(1000);
        // The track is paused before next is pressed. The player screen must still show the new
        // track as playing, with its toggle checked.
        clickInNotification(R.id.sb_play);
        clickInNotification(R.id.sb_next);
        elapse(1000);
        PlayerActivity player = openPlayer();
        assertTrue(((ToggleButton) player.findViewById(R.id.player_playButton)).isChecked());
        assertTrue(player().isPlaying());
    }

    @Test
    public void trackThatCannotLoadShowsStopped() {
        // As on a device, a player without a data source refuses to prepare.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The next lines take the network away after track 0 plays. Pressing next then fails to
        // load, so the toast, the notification's play icon and the still main equalizer all show
        // playback stopped.
        tapRow(0);
        elapse(1000);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickInNotification(R.id.sb_next);
        elapse(1000);

        assertEquals(app.getString(R.string.message_network), ShadowToast.getTextOfLatestToast());
        View notification = shadowOf(host.service()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(R.drawable.notif_play, shadowOf(((ImageView) notification.findViewById(R.id.sb_play)).getDrawable()).getCreatedFromResId());
        assertFalse(((EqualizerView) activity.findViewById(R.id.equalizer_view)).isAnimating());
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadIconEnqueuesTrackOrAsksForStorage() {
        // Without the storage permission, the first click shows the error toast and requests
        // WRITE_EXTERNAL_STORAGE.
        View icon = row(0).findViewById(R.id.fl_download);
        icon.performClick();
        waitUntil(() -> activity.getString(R.string.txt_download_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the same click queues exactly one download of the row's URL. Its
        // destination is "artist - title.mp3" in the PlayerForVK folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        icon.performClick();
        waitUntil(() -> activity.getString(R.string.txt_downloading).equals(ShadowToast.getTextOfLatestToast()));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://api.vk.com/audio/1001_1.mp3", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/PlayerForVK/Kino - Gruppa krovi.mp3"));
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadNameCutsArtistAndTitleToFiftyCharactersAndKeepsSlashesInName() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Builds 70 'a' characters; the title next to it is 50 't' characters.
        String artist = new String(new char[70]).replace('\0', 'a');
        String title = new String(new char[50]).replace('\0', 't');
        MusicItem item = new MusicItem();
        item.setArtist(artist);
        item.setTitle(title);
        item.setUrl("https://api.vk.com/audio/1001_1.mp3");
        new DownloadTask(activity).execute(item);
        waitUntil(() -> activity.getString(R.string.txt_downloading).equals(ShadowToast.getTextOfLatestToast()));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        // The file name keeps only the first 50 artist characters and the full 50-character title,
        // 107 characters in all with " - " and ".mp3". The description keeps the whole
        // 70-character artist.
        assertTrue(request.getDestination().getPath().endsWith("/" + artist.substring(0, 50) + " - " + title + ".mp3"));
        assertEquals(artist + " - " + title + ".mp3", request.getDescription().toString());

        // A slash in a name stays in the file name, for the older task too.
        item.setArtist("AC/DC");
        // A slash in the artist becomes an underscore in the file name ("AC_DC"), in the folder
        // PlayerForVK.
        item.setTitle("Back in black");
        new DownloadTask(activity).execute(item);
        // Both task classes queue a request. Requests 1 and 2 come from these two calls, since
        // request 0 is from the first execute above.
        new ru.syvitro.vkplayer.back.DownloadTask(activity).execute(item);
        waitUntil(() -> downloads().getRequestCount() == 3);
        for (int i = 1; i < 3; i++) {
            File file = new File(shadowOf(downloads().getRequest(i)).getDestination().getPath());
            assertEquals("AC_DC - Back in black.mp3", file.getName());
            assertEquals("PlayerForVK", file.getParentFile().getName());
        }
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void playerAddsPlayingSearchTrackToMyMusic() throws Exception {
        // Registers a 200 s duration for the search result's URL, so it plays like the My music
        // tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.vk.com/audio/1002_200.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
        // Page 0 is the Search tab.
        View search = page(activity, SearchFragment.class).getView();
        EditText field = search.findViewById(R.id.et_search);
        field.setText("sunrise");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = search.findViewById(R.id.rv_search);
        // The test also waits for the row's view holder, since a counted row may not be laid out
        // yet to click.
        waitUntil(() -> rows(search, R.id.rv_search) == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlist_item_play_layout_p).performClick();
        host.deliverStartedServices();
        elapse(1000);

        PlayerActivity player = openPlayer();
        assertEquals("Morning light", text(player, R.id.player_title));
        // A search result not in My music hides remove and shows add. Adding it puts its title
        // into user 1001's audio.get list.
        assertEquals(View.GONE, player.findViewById(R.id.player_remove).getVisibility());
        player.findViewById(R.id.player_add).performClick();
        waitUntil(() -> player.getString(R.string.message_music_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.api("audio.get", "owner_id=1001").contains("Morning light"));
    }
}

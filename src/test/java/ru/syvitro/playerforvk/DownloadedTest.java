/*
 * Robolectric tests of the downloaded page. setUp writes two zero-filled tracks and a cover image
 * into the PlayerForVK folder, opens MainActivity on page 3 and waits for exactly two rows, which
 * also shows that the image is skipped. Each test clicks or long-clicks rows and lets
 * MusicServiceHost deliver any started service. It then reads the result from the MediaPlayer the
 * host returns, the player screen, a confirm dialog or the info sheet.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.playerforvk.TestSupport.page;
import static ru.syvitro.playerforvk.TestSupport.pull;
import static ru.syvitro.playerforvk.TestSupport.rows;
import static ru.syvitro.playerforvk.TestSupport.waitUntil;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.activity.PlayerActivity;
import ru.syvitro.playerforvk.fragment.DownloadedFragment;

/**
 * The downloaded tab over files in the storage root + file_path; the test gives each file the
 * metadata a device would read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedTest {

    private Application app;
    private File folder;
    private MainActivity activity;
    private View downloaded;
    /**
     * tearDown destroys it after every test.
     */
    private final MusicServiceHost host = new MusicServiceHost();

    /**
     * Writes zero bytes so the file size is exact. It then registers the duration under a file Uri
     * for the metadata retriever and under the absolute path for the media player, so either
     * lookup finds it.
     */
    private File track(String name, int seconds, int bytes) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // For 8 s this registers 8999 ms, yet the list shows 00:08, so the extra 999 ms checks
        // that part-seconds are dropped.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000 + 999));
        // The duration in milliseconds and a preparation delay of 0, so prepare completes without
        // waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.logIn();
        app = RuntimeEnvironment.getApplication();
        folder = new File(Environment.getExternalStorageDirectory() + "/PlayerForVK");
        // Holds whether mkdirs creates the folder now or the folder already exists.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        // 160,000 bytes over 8 s and 2,000,000 bytes over 125 s; the sheet test relies on the
        // first pair.
        track("Kino - Gruppa krovi.mp3", 8, 160000);
        track("DDT - Osen.mp3", 125, 2000000);
        new File(folder, "cover.jpg").createNewFile();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(3);
        downloaded = page(activity, DownloadedFragment.class).getView();
        // The row count is polled rather than read once right after setup.
        waitUntil(() -> rows(downloaded, R.id.rv_downloaded) == 2);
        host.deliverStartedServices();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private View row(int position) {
        return TestSupport.row(downloaded, R.id.rv_downloaded, position);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.item_title)).getText().toString();
    }

    /**
     * Row order isn't assumed: the first row is checked and the other row is taken otherwise,
     * which only works while there are two rows.
     */
    private int positionOf(String title) {
        return title(0).startsWith(title) ? 0 : 1;
    }

    /**
     * After the click, started services are handed over and the main looper runs for 1000 ms so
     * that posted playback steps happen.
     */
    private void play(int position) {
        row(position).findViewById(R.id.playlist_item_play_layout_p).performClick();
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private MediaPlayer player() {
        return host.player();
    }

    @Test
    public void listsTrackFilesWithDurationsAndRescansOnPull() throws Exception {
        int kino = positionOf("Gruppa krovi");
        assertEquals("Kino", ((TextView) row(kino).findViewById(R.id.item_artist)).getText().toString());
        // 125 s is 2 min 5 s, hence 02:05.
        assertEquals("00:08", ((TextView) row(kino).findViewById(R.id.item_duration)).getText().toString());
        assertEquals("02:05", ((TextView) row(1 - kino).findViewById(R.id.item_duration)).getText().toString());

        // Added after the page has scanned, so only the pull can bring the count to 3.
        track("Aquarium - Gorod.mp3", 190, 1000);
        pull(downloaded);
        waitUntil(() -> rows(downloaded, R.id.rv_downloaded) == 3);
    }

    @Test
    public void localTrackPlaysAndPlayerWillNotDownloadItAgain() {
        int kino = positionOf("Gruppa krovi");
        play(kino);
        assertTrue(player().isPlaying());

        PlayerActivity player = host.openPlayer(activity);
        // For a file already on disk, the download button only shows message_download_again.
        player.findViewById(R.id.player_download).performClick();
        assertEquals(player.getString(R.string.message_download_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAsksThenDeletesFileDropsRowAndPausesIt() {
        int kino = positionOf("Gruppa krovi");
        play(kino);
        // On a downloaded row this button removes the track, asking first through a
        // MaterialDialog.
        row(kino).findViewById(R.id.fl_download).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        host.deliverStartedServices();

        assertFalse(new File(folder, "Kino - Gruppa krovi.mp3").exists());
        assertEquals(1, rows(downloaded, R.id.rv_downloaded));
        // Deleting the playing file also leaves the player paused.
        assertFalse(player().isPlaying());
    }

    @Test
    public void sheetOfLocalFileShowsItsSizeAndBitrateOnly() {
        int kino = positionOf("Gruppa krovi");
        row(kino).findViewById(R.id.playlist_item_play_layout_p).performLongClick();
        // Size and bitrate are awaited because they can fill in after the sheet opens.
        waitUntil(() -> sheet() != null && ((TextView) sheet().findViewById(R.id.item_quality)).length() > 0
                && ((TextView) sheet().findViewById(R.id.item_size)).length() > 0);
        // 160,000 bytes over 8 s.
        assertEquals("156.2 KB", ((TextView) sheet().findViewById(R.id.item_size)).getText().toString());
        // The size is 160,000 / 1024 = 156.25, shown as 156.2; the rate is 160,000 × 8 / 8 =
        // 160,000 bit/s.
        assertEquals("160kbps", ((TextView) sheet().findViewById(R.id.item_quality)).getText().toString());
        // A local file offers neither adding to My music nor removing from it.
        assertEquals(View.GONE, sheet().findViewById(R.id.rl_add_to_my_music).getVisibility());
        assertEquals(View.GONE, sheet().findViewById(R.id.rl_remove_from_my_music).getVisibility());
    }

    private Dialog sheet() {
        return TestSupport.sheet(activity);
    }
}

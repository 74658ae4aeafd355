package ru.syvitro.playerforvk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKAccessToken;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.dialog.BottomSheetDialog;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.helper.PlaylistHolder;

/**
 * Runs the VK API stand-in (stubs/vkapi) as its own process and drives the main looper while the
 * app's background work completes.
 */
final class TestSupport {

    static final String USER_ID = "1001";
    static final String TOKEN = "vk-token-1001";
    private static Process server;

    private TestSupport() {
    }

    /**
     * A fresh server for each test, so each starts from the data file.
     */
    static void startServer() throws Exception {
        stopServer();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "vkapi.VkApiServer", "stubs/vkapi/vk-data.tsv",
                System.getProperty("vk.keystore"), System.getProperty("vk.password"))
                .redirectErrorStream(true).redirectOutput(new File("target/vk-api-server.log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("VK API stand-in did not start");
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * The app keeps singletons for the process; each test starts like a new process.
     */
    static void resetApp() {
        ReflectionHelpers.setStaticField(Helper.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(PlaylistHolder.class, "playlistHolder", null);
        ReflectionHelpers.setStaticField(FirebaseApp.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(VKAccessToken.class, "sCurrentToken", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    static int rows(View page, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) page.findViewById(listId)).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    static View row(View page, int listId, int position) {
        RecyclerView list = page.findViewById(listId);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The track sheet a long press opened, if one is showing.
     */
    static Dialog sheet(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetDialog) {
                return ((BottomSheetDialog) fragment).getDialog();
            }
        }
        return null;
    }

    /**
     * Pull-to-refresh as the user's gesture ends it.
     */
    static void pull(View page) {
        SwipeRefreshLayout layout = page.findViewById(R.id.refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    static void logIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", USER_ID).putString("ACCESS_TOKEN", TOKEN).commit();
    }

    /**
     * Asks the server directly, as a check of what the app changed there.
     */
    static String api(String method, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.vk.com/method/" + method).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("access_token=" + TOKEN + "&" + params).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the main looper until the condition holds; network replies arrive from other threads.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Background loopers, such as Picasso's, run on the app's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}

package ru.syvitro.playerforvk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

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
     * A fresh server per test class, so each class starts from the data file.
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
        }
    }
}

/*
 * Tests three paths driven from outside the screen's own lists. A push message handled by
 * FirebaseMessageService posts a notification whose intent opens MainActivity, which then opens
 * the app address plus the message's id. Logout from the settings page clears the stored user and
 * starts login. A remote config properties file, named by a system property, fills the settings
 * banner and its link.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.playerforvk.TestSupport.page;
import static ru.syvitro.playerforvk.TestSupport.waitUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

import ru.syvitro.playerforvk.activity.LoginActivity;
import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.fragment.SettingsFragment;
import ru.syvitro.playerforvk.service.FirebaseMessageService;

@RunWith(RobolectricTestRunner.class)
public class PushAndSettingsTest {

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.logIn();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps the next test from reading this test's config file.
        System.clearProperty(FirebaseRemoteConfig.CONSOLE_FILE_PROPERTY);
    }

    @Test
    public void pushPostsNotificationWhoseMainActivityOpensTheAdvertisedApp() {
        Context app = RuntimeEnvironment.getApplication();
        // The extras carry the title, body and id. Only the id changes for the second message.
        Intent push = new Intent(app, FirebaseMessageService.class)
                .putExtra("title", "New player").putExtra("body", "Try it").putExtra("id", "com.example.older");
        // Each message goes through its own service instance, built and then sent one start
        // command.
        Robolectric.buildService(FirebaseMessageService.class, push).create().startCommand(0, 1);
        // A newer message, before the first is tapped, opens its own app.
        push.putExtra("id", "com.example.player");
        Robolectric.buildService(FirebaseMessageService.class, push).create().startCommand(0, 2);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The assertion below expects the later message's id, so the one notification read here
        // carries the second push.
        Notification notification = shadowOf(manager).getNotification(123);
        assertEquals("New player", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent returns the intent wrapped inside the PendingIntent.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // Started activities are taken in order; those without ACTION_VIEW, such as the permission
        // request, are skipped.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The storage permission request also starts a screen.
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Uri.parse(activity.getString(R.string.app_address) + "com.example.player"), browser.getData());
    }

    @Test
    public void logoutAsksThenClearsLoginAndOpensLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logout first shows a confirmation dialog; nothing is cleared until its positive button
        // is clicked.
        page(activity, SettingsFragment.class).getView().findViewById(R.id.btn_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the stored USER_ID is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("USER_ID", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteConfigBannerShowsTextAndLinksToApp() throws Exception {
        // The file holds two keys: text for the banner and id for the linked app.
        File console = File.createTempFile("remote-config", ".properties");
        try (FileWriter out = new FileWriter(console)) {
            out.write("text=Our new app\nid=com.example.player\n");
        }
        System.setProperty(FirebaseRemoteConfig.CONSOLE_FILE_PROPERTY, console.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View settings = page(activity, SettingsFragment.class).getView();
        // The banner shows only after the config loads asynchronously, so the test polls for it.
        waitUntil(() -> settings.findViewById(R.id.ads_ripple).getVisibility() == View.VISIBLE);
        assertEquals("Our new app", ((TextView) settings.findViewById(R.id.txt_ripple)).getText().toString());
        settings.findViewById(R.id.txt_download_here).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.app_address) + "com.example.player"), store.getData());
    }
}

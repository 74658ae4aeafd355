/*
 * Robolectric tests of the whole sign-in round trip. signIn presses the button and checks that
 * VK's SDK started its VKServiceActivity for a result. It runs that activity with the answer VK
 * would send, then feeds the result code and intent back to LoginActivity, so onActivityResult
 * sees what a device would deliver. One test follows a token through preferences into
 * MainActivity's first request; the other checks that a cancel leaves nothing behind but the error
 * toast.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.vk.sdk.VKServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.syvitro.playerforvk.activity.LoginActivity;
import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.fragment.MyMusicFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // Unlike the other test classes, setUp doesn't call logIn.
        TestSupport.resetApp();
    }

    /**
     * Presses the button and answers VK's sign-in screen the way its web page or app would.
     */
    private LoginActivity signIn(int resultCode, Intent vkAnswer) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), started.intent.getComponent().getClassName());

        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        // onActivityResultPublic hands the answer to VK's activity, which must finish with a
        // result for signIn to pass on.
        vk.onActivityResultPublic(started.requestCode, resultCode, vkAnswer);
        assertTrue(vk.isFinishing());
        // Delivers VK's result to the login screen, as the system would on return.
        shadowOf(login).receiveResult(started.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        return login;
    }

    @Test
    public void tokenFromVkIsStoredAndOpensMainWhoseRequestsCarryIt() throws Exception {
        // The token data arrive as key=value pairs; user_id and access_token must end up under
        // USER_ID and ACCESS_TOKEN.
        LoginActivity login = signIn(Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=vk-token-1001&user_id=1001&expires_in=0"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("1001", prefs.getString("USER_ID", null));
        assertEquals("vk-token-1001", prefs.getString("ACCESS_TOKEN", null));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The server starts only now, and MainActivity is built from the very intent the login
        // screen started. Five rows in My music show that the stored token reached its requests.
        TestSupport.startServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            View myMusic = TestSupport.page(activity, MyMusicFragment.class).getView();
            TestSupport.waitUntil(() -> TestSupport.rows(myMusic, R.id.rv_my_music) == 5);
        } finally {
            TestSupport.stopServer();
        }
    }

    @Test
    public void cancelledSignInStaysAndStoresNothing() {
        LoginActivity login = signIn(Activity.RESULT_CANCELED, null);
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("USER_ID", null));
        // Drains every started activity, since none of them may be MainActivity.
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertFalse(MainActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.message_login_error), ShadowToast.getTextOfLatestToast());
    }
}

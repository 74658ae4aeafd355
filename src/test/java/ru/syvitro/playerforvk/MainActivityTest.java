/*
 * Robolectric tests of the main screen's start and back handling. With a stored login, the screen
 * shows five titled tabs with icons, and the equalizer button starts the player screen. Without a
 * login, it starts the login screen and finishes. Back needs a second press within two seconds to
 * leave.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import org.robolectric.android.controller.ActivityController;

import ru.syvitro.playerforvk.activity.LoginActivity;
import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.activity.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // startWithoutLoginOpensLogin relies on this reset leaving no login from an earlier test
        // in place.
        TestSupport.resetApp();
    }

    @Test
    public void loggedInStartShowsFiveTabsAndEqualizerOpensPlayer() {
        // The login must be stored before the activity is built, because a start without one
        // leaves the screen at once.
        TestSupport.logIn();
        // setup() drives the activity through create, start and resume, so the tabs are built
        // before they are read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_main);
        assertEquals(5, tabs.getTabCount());
        // Entry i is the expected title of the tab at position i.
        String[] titles = {"Search", "My music", "Albums", "Downloads", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // Search, the tab at position 0, is the one selected on start.
        assertTrue(tabs.getTabAt(0).isSelected());
        activity.findViewById(R.id.equalizer).performClick();
        // The shadow records the click's intent instead of launching it, so the started screen can
        // be checked here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithoutLoginOpensLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing is true only after the activity called finish once it had started the login
        // screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsHintThenLeavesOnSecondPressWithinTwoSeconds() {
        TestSupport.logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.message_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms is just past the two-second window, so the press at the next line counts as a
        // first press again and does not finish the activity. Only the press after it, made within
        // the window, finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.syvitro.playerforvk.activity.LoginActivity;
import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.activity.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loggedInStartShowsFiveTabsAndEqualizerOpensPlayer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", "1").putString("ACCESS_TOKEN", "t").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_main);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Search", tabs.getTabAt(0).getText().toString());
        assertTrue(tabs.getTabAt(0).isSelected());
        activity.findViewById(R.id.equalizer).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithoutLoginOpensLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

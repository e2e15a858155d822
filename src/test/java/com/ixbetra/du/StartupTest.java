/*
 * Checks the launcher's timing and its choice of next screen. startAndWait is shared by both tests
 * and returns the Intent the launcher started.
 */
package com.ixbetra.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabWidget;

import com.ixbetra.du.data.model.User;
import com.ixbetra.du.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launcher waits 2 s, then opens the login, or the main tabs for a saved user. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static Intent startAndWait() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Nothing may be started at 1.9 s and something must be started by 2.0 s, so the two
        // checks together pin the delay. peek leaves the Intent in place for the later get.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(startup).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(startup.isFinishing());
        return shadowOf(startup).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensLogin() {
        assertEquals(LoginActivity.class.getName(), startAndWait().getComponent().getClassName());
    }

    @Test
    public void savedUserOpensMainWithFourTabs() {
        User user = new User();
        user.userid = 5;
        user.nickname = "me";
        // Saved before the launcher is built, so the launcher finds a signed-in user and goes to
        // MainActivity instead of the login.
        TestEnv.signIn(user, "me@du.cn");
        Intent next = startAndWait();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
    }
}

/*
 * Each test gets a fresh pair of servers. before() starts the IM server, then the HTTP API wired
 * to it, and routes the app's HTTP traffic there through the proxy properties; after() undoes this
 * in reverse order. The static helpers drive the app from tests: waitFor advances the main looper
 * while background work runs, join and signIn create or store an account, setPosition feeds a
 * location, and pull plays a touch gesture.
 */
package com.ixbetra.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.pinyin.PrefsStore;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.HttpApi;
import backend.ImServer;

/**
 * A rule that starts the backend stand-in (HTTP and IM) in-process for each test, with the JVM's
 * proxy pointing the app's URLs at it; and helpers to wait for the app's background work.
 */
public final class TestEnv extends ExternalResource {

    public static final String PASSWORD = "secret";

    public ImServer im;
    public HttpApi api;

    @Override
    protected void before() throws IOException {
        // Both servers are given port 0, and the port each reports back is the one the API and the
        // proxy settings use.
        im = new ImServer(0);
        im.start();
        api = new HttpApi(im::push, "127.0.0.1", im.getPort());
        int port = api.start(0);
        // The http.proxyHost and http.proxyPort properties make Java's HTTP connections for plain
        // http URLs go to the API server, whatever host those URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Override
    protected void after() {
        // The proxy properties are cleared before the servers stop, and the API stops before the
        // IM server whose push method it was given.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        api.stop();
        im.stop();
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline of 15 s. The condition is checked after each idle, so a condition
        // that already holds returns after a single pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to make progress between looper
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A pull-down gesture on a pull-to-refresh view. */
    public static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Each row is an action and a y position: down at 0, moves to 40, 50 and 1000, then up at
        // 1000. All events use x 10 and share one timestamp.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 50},
            {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}};
        for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
    }

    /** Registers an account through the app's ApiClient and logs it in; returns its user. */
    public static User join(String email, String nickname, int sex, String birthday) {
        RegisterInfo info = RegisterInfo.getInstance();
        info.email = email;
        info.nickname = nickname;
        info.password = PASSWORD;
        info.sex = sex;
        info.birthday = birthday;
        info.marriage = 1;
        info.hasChildren = 1;
        // RegisterInfo comes from getInstance and is filled in place before register reads it;
        // marriage and hasChildren are fixed at 1.
        Result reg = ApiClient.getInstance().register(info);
        RegisterInfo.release();
        assertEquals(200, reg.code);
        Result login = ApiClient.getInstance().login(email, PASSWORD, true);
        assertEquals(200, login.code);
        // The returned user gets iconurl and sex copied from the userinfo part of the login
        // result.
        login.user.iconurl = login.userinfo.iconurl;
        login.user.sex = login.userinfo.sex;
        return login.user;
    }

    /** Keeps the user as the app does after a login, so screens open as this user. */
    public static void signIn(User user, String email) {
        // Both the in-memory session and the stored preferences are set, with the shared PASSWORD,
        // so code that reads either one sees the same user.
        UserSession.getInstance().setUser(user);
        PrefsStore.getInstance().setUser(user);
        PrefsStore.getInstance().setEmail(email);
        PrefsStore.getInstance().setPassword(PASSWORD);
    }

    /** The device's network position, read by the location stand-in, and the stored one. */
    public static void setPosition(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The location service's last known network location and the stored position are set to
        // the same coordinates.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        PrefsStore.getInstance().setLocation(latitude, longitude);
    }
}

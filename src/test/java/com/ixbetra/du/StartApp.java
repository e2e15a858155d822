/*
 * Launches the app once and captures its first real screen. The rule brings up the servers and the
 * proxy before the test, and the position is set before the launcher is built so it is already in
 * place when read. The main looper is then advanced to fire the launcher's delayed start, and the
 * Intent it started is turned back into an Activity class so the next screen can be built and
 * drawn.
 */
package com.ixbetra.du;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start with Robolectric as its host (README: Start): the backend stand-in runs, the
 * proxy points the app at it, the device has a position, StartupActivity launches and after its
 * 2 s the screen it reaches is printed and saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final TestEnv env = new TestEnv();

    @Test
    public void start() throws Exception {
        TestEnv.setPosition(31.2304, 121.4737);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Runs main-thread work posted with delays of up to 2 s, which includes the launcher's
        // move to the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(startup).getNextStartedActivity();
        // Taken from the Intent's component name, so whichever screen the launcher chose is built
        // without naming it here.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, which lays out the decor view and gives it the width and
        // height that the bitmap needs.
        Activity screen = Robolectric.buildActivity(type, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run.
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Du started: " + type.getName() + " (" + png.getAbsolutePath() + ")");
    }
}

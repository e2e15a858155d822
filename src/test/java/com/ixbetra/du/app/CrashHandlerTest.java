/*
 * Triggers the app's default uncaught-exception handler twice and checks its effects. The first
 * call is made directly on the test thread, where termination happens at once. The second comes
 * from a worker thread, where termination waits for the main looper.
 */
package com.ixbetra.du.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ixbetra.du.TestDuApplication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** An uncaught exception is reported, logged to a file, and ends the app. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsReportedWrittenAndEndsTheApp() throws Exception {
        // External storage is reported as mounted before the crash, since the log is read back
        // from the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        // A baseline is read first, since the counter is static and shared with other tests.
        int terminations = TestDuApplication.terminations;

        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new RuntimeException("boom", new IllegalStateException("root")));
        assertEquals(terminations + 1, TestDuApplication.terminations);
        // The first StatisticsAgent log entry that carries a throwable must be the outer
        // exception.
        assertEquals("boom", ShadowLog.getLogsForTag("StatisticsAgent").stream()
                .filter(l -> l.throwable != null).findFirst().get().throwable.getMessage());
        String log = FileUtils.readFileToString(new File(app.getExternalCacheDir(), "crash/crash.log"));
        assertTrue(log, log.contains("RuntimeException: boom") && log.contains("IllegalStateException: root"));

        // a crash on another thread ends the app on the main thread
        Thread worker = new Thread(() -> {
            throw new IllegalArgumentException("worker");
        });
        worker.start();
        // After join the handler has run on the worker, yet the count stays unchanged until the
        // main looper is idled, which shows that the termination was posted there.
        worker.join();
        assertEquals(terminations + 1, TestDuApplication.terminations);
        ShadowLooper.idleMainLooper();
        assertEquals(terminations + 2, TestDuApplication.terminations);
    }
}

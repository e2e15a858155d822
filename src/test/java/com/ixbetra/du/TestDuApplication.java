/*
 * Replaces onTerminate with a counter. The count is static and never reset, so tests compare it
 * with a value read before they act.
 */
package com.ixbetra.du;

import com.ixbetra.du.app.DuApplication;

/**
 * The app's Application for tests. Robolectric calls onTerminate after every test, and the app's
 * onTerminate ends the process, so here it only counts the calls.
 */
public class TestDuApplication extends DuApplication {

    public static int terminations;

    @Override
    public void onTerminate() {
        terminations++;
    }
}

/*
 * Stand-in for the analytics SDK's application agent (init, error reports, process end), which the
 * served analytics jar does not hold: reported errors go to the Android log under the tag
 * "StatisticsAgent".
 */
package com.umeng.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class StatisticsAgent {

    private static final String TAG = "StatisticsAgent";

    public static void init(Application application) {
        Log.d(TAG, "init " + application.getPackageName());
    }

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "error report", error);
    }

    public static void onKillProcess(Context context) {
        Log.d(TAG, "kill process");
    }
}

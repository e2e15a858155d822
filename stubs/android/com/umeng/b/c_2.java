/*
 * Stand-in for the analytics SDK's page, session and event calls (the vendor SDK can't be had
 * here): each call is written to the Android log under the tag "c_2".
 */
package com.umeng.b;

import android.content.Context;
import android.util.Log;

public class c_2 {

    private static final String TAG = "c_2";

    /** Page start. */
    public static void a(String page) {
        Log.d(TAG, "page start " + page);
    }

    /** Page end. */
    public static void b(String page) {
        Log.d(TAG, "page end " + page);
    }

    /** Session resume. */
    public static void b(Context context) {
        Log.d(TAG, "resume");
    }

    /** Session pause. */
    public static void a(Context context) {
        Log.d(TAG, "pause");
    }

    /** An event. */
    public static void a(Context context, String event) {
        Log.d(TAG, "event " + event);
    }
}

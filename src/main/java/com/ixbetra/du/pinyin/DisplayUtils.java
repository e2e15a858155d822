/*
 * Hands out the display metrics held by a context's resources; the class has no state and cannot
 * be instantiated.
 */
package com.ixbetra.du.pinyin;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    private DisplayUtils() {
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}

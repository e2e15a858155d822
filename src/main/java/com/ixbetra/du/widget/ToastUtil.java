/*
 * Shows a toast through a static helper and skips the call when the context is null.
 */
package com.ixbetra.du.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages.
 */
public class ToastUtil {

	private ToastUtil() {
	}

	/** Shows text for duration (Toast.LENGTH_SHORT or LENGTH_LONG); a null context is ignored. */
	public static void show(Context context, String text, int duration) {
		if (context != null) {
			Toast.makeText(context, text, duration).show();
		}
	}
}

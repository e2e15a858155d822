/*
 * A tagged wrapper over android.util.Log whose every method writes only while the static enabled
 * flag is true. Messages use "{}" placeholders, which are turned into %s for String.format.
 */
package com.ixbetra.du.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
	
	private static boolean enabled = false;
	
	private String tag = "log";
	
	private Logger() {
	}
	
	public static Logger forClass(Class<?> clazz) {
		Logger log = new Logger();
		log.tag = clazz.getSimpleName();
		return log;
	}
	
	public void debug(String message, Object... args) {
		if (enabled) {
			Log.d(tag, formatMessage(message, args));
		}
	}
	
	public void debug(Object message) {
		if (enabled) {
			Log.d(tag, message.toString());
		}
	}
	
	public void info(String message, Object... args) {
		if (enabled) {
			Log.i(tag, formatMessage(message, args));
		}
	}
	
	public void info(Object message) {
		if (enabled) {
			Log.i(tag, message.toString());
		}
	}
	
	public void warn(String message, Object... args) {
		if (enabled) {
			Log.w(tag, formatMessage(message, args));
		}
	}
	
	public void warn(Object message) {
		if (enabled) {
			Log.w(tag, message.toString());
		}
	}
	
	public void error(Object message) {
		if (enabled) {
			// A Throwable goes to printStackTrace rather than to the tagged log.
			if (message != null && message instanceof Throwable) {
				((Throwable) message).printStackTrace();
			} else {
				Log.e(tag, message.toString());
			}
		}
	}
	
	private String formatMessage(String message, Object... args) {
		if (!TextUtils.isEmpty(message) && message.contains("{}")) {
			// Each "{}" takes the next argument; for example, ("sent. code={}", 200) gives "sent.
			// code=200".
			return String.format(message.replace("{}", "%s"), args);
		} else {
			// A message without "{}" yields an empty string, so the varargs methods need at least
			// one placeholder.
			return "";
		}
	}
}

/*
 * Stateless static helpers. The md5 overloads share newMd5 and toHex, and the other methods stand
 * alone. Failures are handled quietly: unreadable files give null, bad encodings return the input,
 * a missing package gives "", and device-id errors are only logged.
 */
package com.ixbetra.du.pinyin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixbetra.du.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the app: hashes, URL decoding, time and distance.
 */
public class MiscUtils {

	private static final Logger log = Logger.forClass(MiscUtils.class);

	private MiscUtils() {
	}

	/** Hex md5 of the UTF-8 bytes of the text. */
	public static String md5(String text) {
		try {
			// UTF-8 and MD5 are always present on a Java platform, so the IllegalStateException
			// paths are not expected to fire.
			return toHex(newMd5().digest(text.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hex md5 of the file's content, or null when it can't be read. */
	public static String md5(File file) {
		MessageDigest digest = newMd5();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Reads in 8192-byte chunks and feeds only the n bytes actually read, so a short last
			// chunk adds no stale bytes.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			log.warn(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static MessageDigest newMd5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking gives 0..255, so byte -1 becomes 255 and prints "ff"; two digits per byte
			// give 32 chars for md5's 16 bytes.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * URL-decodes the text; null gives "", and text that is not validly encoded (a stray '%')
	 * comes back as it is.
	 */
	public static String decodeUrl(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException e) {
			return text;
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/** How long ago a time given in seconds was, in words. */
	public static String timeAgo(long seconds) {
		// Both sides are in seconds. A time in the future gives a negative diff and also counts as
		// "刚刚". Example: 7200 s ago is 7200/3600 = 2, giving "2小时前".
		long diff = System.currentTimeMillis() / 1000L - seconds;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		} else if (diff < 86400 * 30) {
			return diff / 86400 + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000L));
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Great-circle distance in kilometres between two positions in degrees. */
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine formula with an earth radius of 6371 km. Example: 1 degree of latitude at
		// equal longitude gives a = sin²(0.5°), which comes to about 111.2 km.
		return 6371.0d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The phone's device id where the app may read it, else ANDROID_ID. */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// Reading the device id can throw SecurityException when the permission is
				// missing; it is a RuntimeException, so it is caught and logged.
				id = tm.getDeviceId();
			}
		} catch (RuntimeException e) {
			log.warn(e);
		}
		if (id == null) {
			// Also used when the telephony service is absent or returns null.
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}

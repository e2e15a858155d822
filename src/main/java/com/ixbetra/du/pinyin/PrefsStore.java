/*
 * Wraps one private SharedPreferences file. init must run before getInstance, which otherwise
 * returns null, and clear only drops the reference. The user is stored as a Java-serialized object
 * in Base64 text, the coordinates as raw long bits, and email and password as plain strings. Every
 * write uses commit, so it is on disk before the setter returns.
 */
package com.ixbetra.du.pinyin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixbetra.du.data.model.User;
import com.ixbetra.du.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's saved settings: the logged-in user, the login email and password, the last position.
 */
public class PrefsStore {

	private static final Logger log = Logger.forClass(PrefsStore.class);

	private static final String NAME = "du_prefs";
	private static final String KEY_USER = "user";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	/**
	 * Static and unguarded: null before init and after clear, and each init replaces it.
	 */
	private static PrefsStore instance;

	private final SharedPreferences prefs;

	private PrefsStore(Context context) {
		prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		instance = new PrefsStore(context);
	}

	/** Drops the singleton; the saved values stay. */
	public static void clear() {
		instance = null;
	}

	public static PrefsStore getInstance() {
		return instance;
	}

	/** The saved user, or null when none is saved. */
	public User getUser() {
		String value = prefs.getString(KEY_USER, null);
		if (value == null) {
			return null;
		}
		try {
			// Reverses setUser: Base64 text, then bytes, then a deserialized object.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)));
			try {
				return (User) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.warn(e);
		} catch (ClassNotFoundException e) {
			log.warn(e);
		}
		return null;
	}

	/** Saves the user; null removes the saved one. */
	public void setUser(User user) {
		if (user == null) {
			prefs.edit().remove(KEY_USER).commit();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			// Closing flushes the object stream into bytes; toByteArray before that could miss
			// buffered data.
			out.close();
			// commit writes synchronously, so it blocks the calling thread until the file is
			// saved.
			prefs.edit().putString(KEY_USER, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		} catch (IOException e) {
			log.warn(e);
		}
	}

	public String getEmail() {
		return prefs.getString(KEY_EMAIL, null);
	}

	public void setEmail(String email) {
		prefs.edit().putString(KEY_EMAIL, email).commit();
	}

	public String getPassword() {
		return prefs.getString(KEY_PASSWORD, null);
	}

	public void setPassword(String password) {
		prefs.edit().putString(KEY_PASSWORD, password).commit();
	}

	/** Latitude of the last position; 0 when none is known. */
	public double getLatitude() {
		// SharedPreferences has no double type, so the value is kept as its exact long bits; the
		// default is the bits of 0.0, so a missing value reads as 0.
		return Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, Double.doubleToLongBits(0d)));
	}

	/** Longitude of the last position; 0 when none is known. */
	public double getLongitude() {
		return Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, Double.doubleToLongBits(0d)));
	}

	public void setLocation(double latitude, double longitude) {
		prefs.edit().putLong(KEY_LATITUDE, Double.doubleToLongBits(latitude))
				.putLong(KEY_LONGITUDE, Double.doubleToLongBits(longitude)).commit();
	}
}

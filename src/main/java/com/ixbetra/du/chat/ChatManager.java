/*
 * Maps the twenty face drawables to the tokens "[f01]" through "[f20]" by their place in FACES,
 * and turns tokens found in text into ImageSpans. The instance exists only between init and
 * release and is null outside them. formatContent is static and works regardless of the instance.
 */
package com.ixbetra.du.chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ixbetra.du.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat faces: their drawables, the text token that stands for each in a message ("[f01]" to
 * "[f20]"), and the rendering of those tokens as images.
 */
public class ChatManager {

	/**
	 * Exactly two digits are required, so "[f1]" and "[f123]" never match.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\[f(\\d{2})\\]");

	private static ChatManager instance;

	private static final List<Integer> FACES = Arrays.asList(
			R.drawable.face_01, R.drawable.face_02, R.drawable.face_03, R.drawable.face_04,
			R.drawable.face_05, R.drawable.face_06, R.drawable.face_07, R.drawable.face_08,
			R.drawable.face_09, R.drawable.face_10, R.drawable.face_11, R.drawable.face_12,
			R.drawable.face_13, R.drawable.face_14, R.drawable.face_15, R.drawable.face_16,
			R.drawable.face_17, R.drawable.face_18, R.drawable.face_19, R.drawable.face_20);

	private ChatManager() {
	}

	public static void init() {
		instance = new ChatManager();
	}

	public static void release() {
		instance = null;
	}

	public static ChatManager getInstance() {
		return instance;
	}

	/** The face drawables, in the order the face pages show them. */
	public List<Integer> getFaceResIds() {
		// Returns a new list on each call, so callers cannot change FACES.
		return new ArrayList<Integer>(FACES);
	}

	/** The text token of a face drawable, or null when it is not a face. */
	public String getToken(int resId) {
		int index = FACES.indexOf(resId);
		// Numbering starts at 1: face_03, at index 2, gives "[f03]".
		return index < 0 ? null : String.format("[f%02d]", index + 1);
	}

	/** The text with each face token shown as its image; null gives "". */
	public static CharSequence formatContent(Context context, String content) {
		if (content == null) {
			return "";
		}
		SpannableString text = new SpannableString(content);
		Matcher matcher = TOKEN.matcher(content);
		while (matcher.find()) {
			int index = Integer.parseInt(matcher.group(1)) - 1;
			// Tokens outside 01 to 20, such as "[f00]" or "[f21]", stay as plain text.
			if (index >= 0 && index < FACES.size()) {
				text.setSpan(new ImageSpan(context, FACES.get(index)),
						matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return text;
	}
}

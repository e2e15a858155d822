/*
 * Holds the entries from android:entries and the chosen index. setContentIndex shows the entry at
 * that index. performClick opens a single-choice dialog whose pick goes back through
 * setContentIndex and closes the dialog.
 */
package com.ixbetra.du.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that shows the chosen entry of its android:entries list; a click opens a single-choice
 * dialog of the entries.
 */
public class CustomSpinner extends TextView {

	private CharSequence[] entries;
	private int contentIndex = 0;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads android:entries from the layout attributes; recycle returns the TypedArray for
		// reuse.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
		entries = a.getTextArray(0);
		a.recycle();
		if (entries == null) {
			// Without entries the list is empty and the text stays "".
			entries = new CharSequence[0];
		}
		setClickable(true);
		setContentIndex(0);
	}

	/** Chooses entry index and shows it. */
	public void setContentIndex(int index) {
		contentIndex = index;
		// An out-of-range index is still stored and shows ""; in the dialog it matches no item, so
		// nothing is checked.
		setText(index >= 0 && index < entries.length ? entries[index] : "");
	}

	/** Index of the chosen entry. */
	public int getContentIndex() {
		return contentIndex;
	}

	@Override
	public boolean performClick() {
		// super.performClick still runs any OnClickListener and the click sound before the dialog
		// opens.
		super.performClick();
		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(entries, contentIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setContentIndex(which);
						dialog.dismiss();
					}
				}).show();
		return true;
	}
}

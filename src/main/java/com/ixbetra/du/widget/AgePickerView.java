/*
 * Builds its whole layout in code: a "不限" checkbox, a row of two pickers around "~", and a row
 * with two buttons. Checking the box disables both pickers. The buttons only notify the listener,
 * which then reads isNotLimited and getAges. setRange pushes a state in, and nothing is checked or
 * reordered between the two pickers.
 */
package com.ixbetra.du.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Picks an age range: a "不限" box, a minimum and a maximum age (18-99), and 确定/取消 buttons.
 * An inverted range is handed on as picked; the listener decides what to do with it.
 */
public class AgePickerView extends LinearLayout {

	/**
	 * Bounds of both pickers, inclusive.
	 */
	private static final int MIN_AGE = 18;
	private static final int MAX_AGE = 99;

	private final CheckBox notLimitedBox;
	private final NumberPicker minPicker;
	private final NumberPicker maxPicker;
	private AgePickerListener listener;

	public AgePickerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = dp(16);
		setPadding(pad, pad, pad, pad);

		notLimitedBox = new CheckBox(context);
		notLimitedBox.setText("不限");
		// Fires only when the checked state changes, which happens after the pickers are built, so
		// the fields it reads are set.
		notLimitedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				minPicker.setEnabled(!checked);
				maxPicker.setEnabled(!checked);
			}
		});
		addView(notLimitedBox);

		LinearLayout pickers = new LinearLayout(context);
		pickers.setGravity(Gravity.CENTER);
		minPicker = newAgePicker(context);
		maxPicker = newAgePicker(context);
		TextView dash = new TextView(context);
		dash.setText("~");
		dash.setPadding(dp(16), 0, dp(16), 0);
		pickers.addView(minPicker);
		pickers.addView(dash);
		pickers.addView(maxPicker);
		addView(pickers, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		Button cancelButton = new Button(context);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel(v);
				}
			}
		});
		Button okButton = new Button(context);
		okButton.setText("确定");
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onConfirm(v);
				}
			}
		});
		// Weight 1 with width 0 splits the row into two equal halves.
		buttons.addView(cancelButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(okButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnClickAgePickerListener(AgePickerListener listener) {
		this.listener = listener;
	}

	/** Shows the given state; ages outside 18-99 are moved to the nearest end. */
	public void setRange(boolean notLimited, int min, int max) {
		// With wrapping off, NumberPicker clamps out-of-range values: 10 shows as 18 and 120 as
		// 99.
		minPicker.setValue(min);
		maxPicker.setValue(max);
		// Set last; if the box already has this state, no change fires and the pickers keep their
		// current enabled state.
		notLimitedBox.setChecked(notLimited);
	}

	public boolean isNotLimited() {
		return notLimitedBox.isChecked();
	}

	/** The picked {min, max}, which may be inverted. */
	public int[] getAges() {
		// Example: min at 30 and max at 25 give {30, 25} unchanged.
		return new int[] { minPicker.getValue(), maxPicker.getValue() };
	}

	private NumberPicker newAgePicker(Context context) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(MIN_AGE);
		picker.setMaxValue(MAX_AGE);
		// Needed for the clamping in setRange; with wrapping on, setValue wraps out-of-range
		// values around instead.
		picker.setWrapSelectorWheel(false);
		// no soft keyboard for the number field
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	private int dp(int value) {
		// Example: at density 2.0, dp(16) is 32 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/** Told when 确定 or 取消 is clicked; v is the clicked button. */
	public interface AgePickerListener {
		void onConfirm(View v);

		void onCancel(View v);
	}
}

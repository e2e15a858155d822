/*
 * Wraps a spinner-mode DatePicker capped at the construction time, and an OK button whose listener
 * the caller sets. setDate parses "yyyy-MM-dd" into the picker and getDate formats the picked date
 * back into the same shape, with month numbers converted between the two.
 */
package com.ixbetra.du.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker (no later than today) with a 确定 button; dates are "yyyy-MM-dd".
 */
public class DatePickerView extends LinearLayout {

	private final DatePicker datePicker;
	private final Button okButton;

	public DatePickerView(Context context) {
		super(context);
		setOrientation(VERTICAL);

		datePicker = new DatePicker(context);
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);
		// Captured once at construction, so the cap does not move forward while the view lives.
		datePicker.setMaxDate(System.currentTimeMillis());
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		addView(datePicker, params);

		okButton = new Button(context);
		okButton.setText("确定");
		addView(okButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Called when 确定 is clicked. */
	public void setOnClickOKListener(OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}

	/** Shows a "yyyy-MM-dd" date; any other text is ignored. */
	public void setDate(String date) {
		if (date == null) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Strict parsing rejects impossible dates such as "2020-02-30" instead of rolling them
		// into March.
		format.setLenient(false);
		try {
			Calendar calendar = Calendar.getInstance();
			// parse reads from the start and may stop early, so text after a valid date, as in
			// "2020-01-05x", is ignored.
			calendar.setTime(format.parse(date));
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		} catch (ParseException e) {
			// keeps the current date
		}
	}

	/** The picked date as "yyyy-MM-dd". */
	public String getDate() {
		// DatePicker months run from 0, so March is 2 and is written "03"; Locale.US keeps the
		// digits ASCII.
		return String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
				datePicker.getDayOfMonth());
	}
}

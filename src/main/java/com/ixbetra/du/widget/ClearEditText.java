/*
 * Keeps the right compound drawable in step with the text: every text change calls
 * updateClearIcon, which shows the clear icon only while length is above 0. onTouchEvent treats a
 * lift inside the icon's width at the right edge as a clear. The icon comes from the XML right
 * drawable or, if none is set, a system icon sized to the line height.
 */
package com.ixbetra.du.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear icon on the right while it holds text; touching the icon empties it.
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 2 is the right drawable (left, top, right, bottom), so one set in XML becomes the
		// clear icon.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			// as high as a line of text
			int size = getLineHeight();
			clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			// setCompoundDrawables draws with the bounds as set, so a drawable without bounds
			// would not show.
			clearDrawable.setBounds(0, 0, size, size);
		}
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// also called from the super constructor, before clearDrawable is set
		if (clearDrawable != null) {
			updateClearIcon();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit zone is the icon's width inside the right padding. Example: width 400, padding
		// 10 and icon 48 give x ≥ 342.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			setText("");
		}
		// The touch still goes to EditText, so focus and cursor handling go on.
		return super.onTouchEvent(event);
	}

	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		Drawable right = length() > 0 ? clearDrawable : null;
		// Only replaced on a real change, so typing does not reset the drawables on every key.
		if (drawables[2] != right) {
			setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
		}
	}
}

/*
 * A clickable horizontal row: the title takes the spare width through weight 1, and the value
 * follows it at its natural width, right-aligned. Both constructors run init, so the row is built
 * the same in code or from XML. The setters take either a string resource or text.
 */
package com.ixlavio.global.ui.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the profile options list: a title on the left and a value on the right. Rows are
 * declared in the profile layout and filled from code.
 */
public class ProfileOptionView extends LinearLayout {

	private TextView titleView;
	private TextView valueView;

	public ProfileOptionView(Context context) {
		super(context);
		init(context);
	}

	public ProfileOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		// 12 dp converted to pixels for this screen, so 24 px at density 2.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);
		titleView = new TextView(context);
		valueView = new TextView(context);
		valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1 gives the title all the width the value does not use.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setValue(int resId) {
		valueView.setText(resId);
	}

	public void setValue(CharSequence value) {
		valueView.setText(value);
	}

	public TextView getValueTextView() {
		return valueView;
	}
}

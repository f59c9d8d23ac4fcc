/*
 * Extends the app's edit text with a right-aligned hint, painted after the normal text, and with a
 * helper that replaces all input filters by a single length limit.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Text field of the account forms. It can show a hint at its right end (for example the minimum
 * length) and limit the length of its text.
 */
public class TextInput extends RobotoEditText {
	private String rightHint = null;
	private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextInput(Context context) {
		super(context);
	}

	public TextInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRightHint(String hint) {
		rightHint = hint;
		invalidate();
	}

	public void setMaxLengthFilter(int length) {
		// This replaces any filters set before, and a later setFilters call would drop the length
		// limit as well.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void addTextWatcher(TextWatcher watcher) {
		addTextChangedListener(watcher);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (TextUtils.isEmpty(rightHint))
			return;
		// Copying the text paint gives the hint the field's size and typeface; only the colour is
		// switched to the hint colour.
		hintPaint.set(getPaint());
		hintPaint.setColor(getCurrentHintTextColor());
		// Adding the scroll offset keeps the hint at the visible right edge when the text scrolls,
		// and using the baseline lines it up with the typed text.
		float x = getScrollX() + getWidth() - getPaddingRight() - hintPaint.measureText(rightHint);
		canvas.drawText(rightHint, x, getBaseline(), hintPaint);
	}
}

/*
 * An AppCompat text view that takes its typefaces from FontLoader by style when one is available.
 * When measurement throws an index error, it drops ellipsizing and measures again.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoTextView extends AppCompatTextView {

	public RobotoTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// if measuring fails, retry without ellipsizing
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {
			setEllipsize(null);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// Same FontLoader lookup as the Button and EditText widgets, with the given typeface as
		// fallback.
		Typeface typeface = FontLoader.getTypeface(style, getContext());
		if (typeface != null)
			super.setTypeface(typeface);
		else
			super.setTypeface(tf, style);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

/*
 * An AppCompat edit text that asks FontLoader for a typeface matching the requested style and uses
 * it in place of the given one. It keeps the given typeface and style only when FontLoader returns
 * null.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class RobotoEditText extends AppCompatEditText {

	public RobotoEditText(Context context) {
		super(context);
	}

	public RobotoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		Typeface typeface = FontLoader.getTypeface(style, getContext());
		if (typeface!=null)
			super.setTypeface(typeface);
		else
			super.setTypeface(tf, style);
	}
}

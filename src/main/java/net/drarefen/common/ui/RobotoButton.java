/*
 * A Button whose style-based typeface requests go to FontLoader first. It falls back to the
 * requested typeface and style when FontLoader returns null.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoButton extends Button {

	public RobotoButton(Context context) {
		super(context);
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// A typeface from FontLoader replaces tf entirely and is set without passing the style
		// along.
		Typeface typeface = FontLoader.getTypeface(style, getContext());
		if (typeface!=null)
			super.setTypeface(typeface);
		else
			super.setTypeface(tf, style);
	}

	public RobotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

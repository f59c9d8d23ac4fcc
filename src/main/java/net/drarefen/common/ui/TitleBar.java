/*
 * Adds no behaviour to LinearLayout and has only the two-argument constructor that layout
 * inflation uses.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Title strip of a dialog screen, declared in layouts.
 */
public class TitleBar extends LinearLayout {
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

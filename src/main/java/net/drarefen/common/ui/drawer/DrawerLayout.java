/*
 * Subclasses the AndroidX DrawerLayout without adding behaviour; both the code and the
 * layout-inflation constructors pass straight to the base class.
 */
package net.drarefen.common.ui.drawer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main screen's navigation drawer container (phones).
 */
public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {
	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

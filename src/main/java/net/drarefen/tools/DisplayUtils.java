/*
 * Gives a context's window manager by casting the result of the generic system service lookup.
 */
package net.drarefen.tools;

import android.content.Context;
import android.view.WindowManager;

public final class DisplayUtils {
	private DisplayUtils() {
	}

	public static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
}

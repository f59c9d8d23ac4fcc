/*
 * Loads each of four bundled typefaces from the assets on its first request and keeps it in a
 * static array indexed by style code, so later calls for the same code share one Typeface.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces from assets/fonts by style code: 0 regular, 1 bold, 2 light, 3 medium. Other codes
 * give null, and the caller keeps its own typeface.
 */
public class FontLoader {
	private static final String[] FILES = { "fonts/Roboto-Regular.ttf", "fonts/Roboto-Bold.ttf",
			"fonts/Roboto-Light.ttf", "fonts/Roboto-Medium.ttf" };
	/**
	 * Lazy cache slots, one per entry of FILES; a slot stays null until its style is first asked
	 * for.
	 */
	private static final Typeface[] typefaces = new Typeface[FILES.length];

	public static Typeface getTypeface(int style, Context context) {
		if (style < 0 || style >= FILES.length)
			return null;
		// Locking on the array keeps two threads from both creating the same typeface; the context
		// is used only on the first call for a code.
		synchronized (typefaces) {
			if (typefaces[style] == null)
				typefaces[style] = Typeface.createFromAsset(context.getAssets(), FILES[style]);
			return typefaces[style];
		}
	}
}

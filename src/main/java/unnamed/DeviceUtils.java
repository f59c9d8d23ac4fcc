/*
 * Holds application resources set by init and answers screen questions from them; isTablet caches
 * its answer in tablet until init or setTabletScreen replaces it.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import net.drarefen.tools.Settings;

/**
 * Screen facts of the device. The Application calls init once; before that the system resources
 * are used.
 */
public class DeviceUtils {
	private static Resources resources;
	/** Tablet UI: the user's "UI.TabletScreen" choice, else a smallest width of 600 dp or more. */
	private static Boolean tablet;

	public static void init(Context context) {
		resources = context.getApplicationContext().getResources();
		// Clearing the cache makes the next isTablet recompute with the new resources.
		tablet = null;
	}

	private static Resources getResources() {
		return resources != null ? resources : Resources.getSystem();
	}

	public static boolean isTablet() {
		// Example: a smallest width of 360 dp gives false and 800 dp gives true, unless a stored
		// setting overrides either.
		if (tablet == null)
			tablet = Settings.getBoolean("UI.TabletScreen", getResources().getConfiguration().smallestScreenWidthDp >= 600);
		return tablet;
	}

	/** Applies the user's choice at once; the caller stores it under "UI.TabletScreen". */
	public static void setTabletScreen(boolean value) {
		tablet = value;
	}

	/** Every layout holds its own Toolbar, so the window title bar is never used. */
	public static boolean hasTitleBar() {
		return false;
	}

	/** xhdpi or denser. */
	public static boolean isHighDensity() {
		return getDensity() >= 2.0f;
	}

	public static float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	public static float dpToPx(float dp) {
		return dpToPx(dp, getResources());
	}

	public static float dpToPx(float dp, Resources res) {
		// Example: 16 dp at density 3.0 is 48 px; at 2.0, the isHighDensity threshold, it is 32
		// px.
		return dp * res.getDisplayMetrics().density;
	}
}

// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the chart renderer's natives do nothing, as OpenGL does not run here.
package engine;

public final class ChartRenderer {
	private ChartRenderer() {
	}

	public static void onSurfaceCreated(Object self) {
	}

	public static void setDensity(float density) {
	}

	public static void setAlphabet(String alphabet, Object buffer, byte[] offsets, int width, int height, int ascent, int descent) {
	}

	public static void setBanner(Object buffer, int width, int height) {
	}
}

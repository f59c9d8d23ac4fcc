/*
 * Converts between lot volumes held as doubles and the long form scaled by 1e8, and turns a long
 * volume into an amount by multiplying by the contract size.
 */
package unnamed;

/**
 * Volumes travel as long values in 1e-8 lots: 1 lot is 100000000.
 */
public class VolumeConverter {
	private static final double SCALE = 100000000.0;

	public static long toLong(double lots) {
		// This rounds to the nearest unit, so 0.1 lots becomes 10000000 even when 0.1 * 1e8 is not
		// exact in floating point.
		return Math.round(lots * SCALE);
	}

	public static double toVolume(long volume) {
		return volume / SCALE;
	}

	/** The volume in base currency units, e.g. 0.1 lot of a 100000 contract gives 10000. */
	public static double toAmount(long volume, double contractSize) {
		return volume / SCALE * contractSize;
	}
}

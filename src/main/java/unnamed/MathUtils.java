/*
 * Static numeric helpers with no state.
 */
package unnamed;

public class MathUtils {
	/** Rounds half away from zero to the given number of decimal digits, e.g. (1.23456, 2) gives 1.23. */
	public static double round(double value, int digits) {
		final double scale = Math.pow(10, digits);
		// Rounding the absolute value and restoring the sign makes halves go away from zero:
		// (-2.5, 0) gives -1 * floor(3.0) = -3, and 0 stays 0.
		return Math.signum(value) * Math.floor(Math.abs(value) * scale + 0.5) / scale;
	}

	/** Floor of the base-2 logarithm: 1 gives 0, 1000 gives 9; 0 gives -1. */
	public static int log2(int value) {
		return 31 - Integer.numberOfLeadingZeros(value);
	}
}

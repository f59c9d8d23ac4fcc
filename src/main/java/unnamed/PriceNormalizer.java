/*
 * Snaps prices to the tick grid and then to the digits: 1.23456 with tick 0.00025 and 5 digits
 * gives 1.2345.
 */
package unnamed;

public class PriceNormalizer {
	/** Snaps the price to a multiple of the tick size (if any), then rounds it to the digits. */
	public static double normalize(double price, double tickSize, int digits) {
		if (tickSize > 0)
			price = Math.round(price / tickSize) * tickSize;
		return MathUtils.round(price, digits);
	}
}

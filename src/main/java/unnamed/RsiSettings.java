/*
 * Adds only the constructor; both inputs come from IntegerOptionType.
 */
package unnamed;

import android.content.Context;

/**
 * Relative Strength Index: the period and the applied price.
 */
public class RsiSettings extends IntegerOptionType {
	public RsiSettings(Context context) {
		super(context);
	}
}

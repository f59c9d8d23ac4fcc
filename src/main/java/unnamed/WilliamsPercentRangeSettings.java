/*
 * Gives Williams' Percent Range its settings list by passing the context to IntParamAdapter, and
 * adds nothing of its own.
 */
package unnamed;

import android.content.Context;

/**
 * Williams' Percent Range: the period.
 */
public class WilliamsPercentRangeSettings extends IntParamAdapter {
	public WilliamsPercentRangeSettings(Context context) {
		super(context);
	}
}

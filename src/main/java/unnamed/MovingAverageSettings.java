/*
 * Adds only the constructor; all inputs come from IndicatorParamAdapter.
 */
package unnamed;

import android.content.Context;

/**
 * Moving Average: period, shift, method and applied price, as IndicatorParamAdapter keeps them.
 */
public class MovingAverageSettings extends IndicatorParamAdapter {
	public MovingAverageSettings(Context context) {
		super(context);
	}
}

/*
 * Describes the five Stochastic Oscillator parameters to ParamAdapter. It gives a count of five, a
 * title resource for each index, a type code for each index and, for the two parameters chosen
 * from lists, a spinner adapter. Indexes 0 to 2 are typed numbers with no spinner, while 3 and 4
 * are picked from lists.
 */
package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;

/**
 * Stochastic Oscillator: 0 %K period, 1 %D period, 2 slowing, 3 method and 4 price field (0
 * low/high, 1 close/close), ints at bytes 0 to 16.
 */
public class StochasticSettings extends ParamAdapter {
	/**
	 * The order follows the stored price field value: position 0 is low/high and position 1 is
	 * close/close.
	 */
	private static final int[] PRICE_FIELDS = {R.string.price_field_low_high, R.string.price_field_close_close};

	public StochasticSettings(Context context) {
		super(context);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		// Only the method and price field get a spinner, and every numeric index gets null.
		switch (index) {
			case 3:
				return createMethodAdapter();
			case 4:
				return createListAdapter(PRICE_FIELDS);
			default:
				return null;
		}
	}

	@Override
	public int getTypeCode(int index) {
		// The periods and slowing (0 to 2) get code 1, while the method and price field get code
		// 5, the same code VolumesSettings gives its list choice.
		return index < 3 ? 1 : 5;
	}

	@Override
	public int getTitleResId(int index) {
		switch (index) {
			case 0:
				return R.string.k_period;
			case 1:
				return R.string.d_period;
			case 2:
				return R.string.slowing;
			case 3:
				return R.string.method;
			// Any index from 4 up falls here, so it shares the price field title.
			default:
				return R.string.price_field;
		}
	}

	@Override
	public int getCount() {
		return 5;
	}
}

/*
 * Lists eight inputs for the indicator settings screen, with titles from TITLES and type codes
 * from getTypeCode.
 */
package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;

/**
 * Alligator: 0 jaws period, 1 jaws shift, 2 teeth period, 3 teeth shift, 4 lips period, 5 lips
 * shift and 6 method, ints at bytes 0 to 24, and 7 the applied price (info.apply).
 */
public class AlligatorSettings extends ParamAdapter {
	private static final int[] TITLES = {R.string.jaws_period, R.string.jaws_shift, R.string.teeth_period,
		R.string.teeth_shift, R.string.lips_period, R.string.lips_shift, R.string.method, R.string.apply_to};

	public AlligatorSettings(Context context) {
		super(context);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		// Only index 6 gets a spinner from ParamAdapter; index 7 is built by
		// IndicatorParamsAdapter from its type code 4.
		return index == 6 ? createMethodAdapter() : null;
	}

	@Override
	public int getTypeCode(int index) {
		// Example: index 3 gives 1, index 6 gives 5, index 7 gives 4.
		return index < 6 ? 1 : index == 6 ? 5 : 4;
	}

	@Override
	public int getTitleResId(int index) {
		return TITLES[index];
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}
}

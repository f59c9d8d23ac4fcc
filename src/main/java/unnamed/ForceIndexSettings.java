/*
 * Describes three inputs for the indicator settings screen: index 0 is typed, while indexes 1 and
 * 2 are spinners built by ParamAdapter helpers.
 */
package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;

/**
 * Force Index: 0 period, 1 method and 2 volumes (0 tick, 1 real), ints at bytes 0, 4 and 8.
 */
public class ForceIndexSettings extends ParamAdapter {
	public ForceIndexSettings(Context context) {
		super(context);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		switch (index) {
			case 1:
				return createMethodAdapter();
			case 2:
				return createVolumeAdapter();
			default:
				return null;
		}
	}

	@Override
	public int getTypeCode(int index) {
		// Code 1 (int) for the period and code 5 (choice) for the method and volumes, matching
		// createValueSpinner.
		return index == 0 ? 1 : 5;
	}

	@Override
	public int getTitleResId(int index) {
		switch (index) {
			case 0:
				return R.string.period;
			case 1:
				return R.string.method;
			default:
				return R.string.applied_volume;
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}

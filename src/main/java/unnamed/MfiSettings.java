/*
 * Two inputs on the ParamAdapter int layout. The period is index 0 at byte 0, and the volumes are
 * index 1 at byte 4 as a list position.
 */
package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;

/**
 * Money Flow Index: 0 period (int at byte 0) and 1 volumes (0 tick, 1 real; int at byte 4).
 */
public class MfiSettings extends ParamAdapter {
	public MfiSettings(Context context) {
		super(context);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		// Only the volumes input gets a spinner; a null return leaves the period as typed text.
		return index == 1 ? createVolumeAdapter() : null;
	}

	@Override
	public int getTypeCode(int index) {
		// Type code 5 goes with the spinner-backed volumes input.
		return index == 0 ? 1 : 5;
	}

	@Override
	public int getTitleResId(int index) {
		return index == 0 ? R.string.period : R.string.applied_volume;
	}

	@Override
	public int getCount() {
		return 2;
	}
}

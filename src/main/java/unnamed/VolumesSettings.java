/*
 * Describes a single Volumes parameter to ParamAdapter. Every method ignores the index: there is
 * one entry, titled applied volume, with type code 5, whose value is picked from the volume
 * adapter.
 */
package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;

/**
 * Volumes: which volumes it uses (0 tick, 1 real), an int at byte 0.
 */
public class VolumesSettings extends ParamAdapter {
	public VolumesSettings(Context context) {
		super(context);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		return createVolumeAdapter();
	}

	@Override
	public int getTypeCode(int index) {
		return 5;
	}

	@Override
	public int getTitleResId(int index) {
		return R.string.applied_volume;
	}

	@Override
	public int getCount() {
		return 1;
	}
}

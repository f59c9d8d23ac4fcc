package unnamed;

import android.content.Context;

import net.drarefen.transaction.R;

/**
 * A single input, the period: an int at byte 0 of info.data.
 */
public class IntParamAdapter extends ParamAdapter {
	public IntParamAdapter(Context context) {
		super(context);
	}

	@Override
	public int getTypeCode(int index) {
		return 1;
	}

	@Override
	public int getTitleResId(int index) {
		return R.string.period;
	}

	@Override
	public int getCount() {
		return 1;
	}
}

package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Inputs 0 period (int at byte 0), 1 shift (first graph), 2 method (int at byte 4) and 3 applied
 * price (info.apply).
 */
public class IndicatorParamAdapter extends ParamAdapter {
	public IndicatorParamAdapter(Context context) {
		super(context);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		return index == 2 ? createMethodAdapter() : null;
	}

	@Override
	public void setValue(int index, Object value, IndicatorInfo info) {
		if (index == 0)
			data(info).putInt(0, (Integer) value);
		else if (index == 1 && info.graph.size() != 0)
			info.graph.get(0).shift = (Integer) value;
		else if (index == 2)
			data(info).putInt(4, (Integer) value);
	}

	@Override
	public int getIntValue(int index, IndicatorInfo info) {
		return index == 2 ? data(info).getInt(4) : 0;
	}

	@Override
	public String getValueText(int index, IndicatorInfo info) {
		if (index == 1)
			return info.graph.size() == 0 ? null : String.valueOf(info.graph.get(0).shift);
		return String.valueOf(data(info).getInt(0));
	}

	@Override
	public int getTypeCode(int index) {
		switch (index) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 5;
			case 3:
				return 4;
			default:
				return 0;
		}
	}

	@Override
	public int getTitleResId(int index) {
		switch (index) {
			case 0:
				return R.string.period;
			case 1:
				return R.string.shift;
			case 2:
				return R.string.method;
			default:
				return R.string.apply_to;
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}

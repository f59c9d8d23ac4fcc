package unnamed;

import android.content.Context;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Bollinger Bands: 0 period (int at byte 0), 1 shift (first graph), 2 deviation (double at byte
 * 8) and 3 the applied price (info.apply).
 */
public class BollingerBandsSettings extends ParamAdapter {
	public BollingerBandsSettings(Context context) {
		super(context);
	}

	@Override
	public void setValue(int index, Object value, IndicatorInfo info) {
		if (index == 0)
			data(info).putInt(0, (Integer) value);
		else if (index == 1 && info.graph.size() != 0)
			info.graph.get(0).shift = (Integer) value;
		else if (index == 2)
			data(info).putDouble(8, (Double) value);
	}

	@Override
	public String getValueText(int index, IndicatorInfo info) {
		if (index == 1)
			return info.graph.size() == 0 ? null : String.valueOf(info.graph.get(0).shift);
		if (index == 2)
			return NumberFormatter.formatPrice(data(info).getDouble(8), 3);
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
				return 6;
			default:
				return 4;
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
				return R.string.indicator_deviation;
			default:
				return R.string.apply_to;
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}

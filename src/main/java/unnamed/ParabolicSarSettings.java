/*
 * Two double inputs, read and written at absolute offsets over the ParamAdapter buffer;
 * getIntValue is inherited but not used for them.
 */
package unnamed;

import android.content.Context;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Parabolic SAR: 0 step and 1 maximum, doubles at bytes 0 and 8.
 */
public class ParabolicSarSettings extends ParamAdapter {
	public ParabolicSarSettings(Context context) {
		super(context);
	}

	@Override
	public void setValue(int index, Object value, IndicatorInfo info) {
		// Each double takes 8 bytes, so the step is at 0 and the maximum at 8. The value must be a
		// Double, or the cast throws.
		data(info).putDouble(index * 8, (Double) value);
	}

	@Override
	public String getValueText(int index, IndicatorInfo info) {
		// Shown with 3 decimals.
		return NumberFormatter.formatPrice(data(info).getDouble(index * 8), 3);
	}

	@Override
	public int getTypeCode(int index) {
		return 6;
	}

	@Override
	public int getTitleResId(int index) {
		return index == 0 ? R.string.sar_step : R.string.sar_maximum;
	}

	@Override
	public int getCount() {
		return 2;
	}
}

/*
 * Four inputs on the IntegerValueType conversions. The three periods each take one word, so their
 * offsets are 0, 4 and 8. The applied price is field 3, takes no word and has its own type code.
 */
package unnamed;

import android.content.Context;

import net.drarefen.transaction.R;

/**
 * Moving Average of Oscillator: fast EMA, slow EMA and signal SMA periods (ints at bytes 0, 4 and
 * 8) and the applied price (info.apply).
 */
public class OsmaSettings extends IntegerValueType {
	public OsmaSettings(Context context) {
		super(context);
	}

	@Override
	public int getArity(int field) {
		// Any field past 2 takes no word, which leaves data 12 bytes long for the periods.
		return field < 3 ? 1 : 0;
	}

	@Override
	public int getTypeCode(int field) {
		return field < 3 ? 1 : 4;
	}

	@Override
	public int getTitleResId(int field) {
		switch (field) {
			case 0:
				return R.string.fast_ema;
			case 1:
				return R.string.slow_ema;
			case 2:
				return R.string.signal_sma;
			default:
				return R.string.apply_to;
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}

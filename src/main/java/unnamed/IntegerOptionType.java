/*
 * Two-input layout over IntegerValueType: field 0 takes one 4-byte word of data and field 1 takes
 * none. The applied price therefore adds nothing to the data size, and getCount bounds the fields
 * at 2.
 */
package unnamed;

import android.content.Context;

import net.drarefen.transaction.R;

/**
 * A period (an int at byte 0) and the applied price (info.apply, no room in data).
 */
public class IntegerOptionType extends IntegerValueType {
	public IntegerOptionType(Context context) {
		super(context);
	}

	@Override
	public int getArity(int field) {
		return field == 0 ? 1 : 0;
	}

	@Override
	public int getTypeCode(int field) {
		// Type code 1 for the period and 4 for the applied price, the same code OsmaSettings gives
		// its applied price.
		return field == 0 ? 1 : 4;
	}

	@Override
	public int getTitleResId(int field) {
		return field == 0 ? R.string.period : R.string.apply_to;
	}

	@Override
	public int getCount() {
		return 2;
	}
}

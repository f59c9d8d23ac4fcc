/*
 * Reuses IntegerValueType and supplies three titles; getCount limits the fields to 0 to 2.
 */
package unnamed;

import android.content.Context;

import net.drarefen.transaction.R;

/**
 * Ichimoku Kinko Hyo: the Tenkan-sen, Kijun-sen and Senkou Span B periods, ints at bytes 0, 4
 * and 8.
 */
public class IchimokuSettings extends IntegerValueType {
	public IchimokuSettings(Context context) {
		super(context);
	}

	@Override
	public int getTitleResId(int field) {
		// Every field from 2 up gets the Senkou Span B title.
		switch (field) {
			case 0:
				return R.string.tenkan_sen;
			case 1:
				return R.string.kijun_sen;
			default:
				return R.string.senkou_span_b;
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}

/*
 * Passes 3 as the skipped index, so inputs 0 to 2 map straight through and input 3 maps to
 * BandsParamsAdapter index 4.
 */
package unnamed;

import android.content.Context;

/**
 * Bollinger Bands: 0 period (int at byte 0), 1 shift (first graph), 2 deviation (double at byte
 * 8) and 3 the applied price (info.apply), the Envelopes inputs without the method.
 */
public class BollingerBandsSettings extends IndicatorParamAdapter {
	public BollingerBandsSettings(Context context) {
		super(context, 3);
	}
}

/*
 * Uses IntParamAdapter unchanged; the constructor just forwards the context.
 */
package unnamed;

import android.content.Context;

/**
 * Average Directional Movement Index: the period.
 */
public class AdxSettings extends IntParamAdapter {
	public AdxSettings(Context context) {
		super(context);
	}
}

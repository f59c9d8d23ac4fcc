/*
 * Indicator settings that take every rule from IntegerValueType unchanged; only the constructor is
 * added.
 */
package unnamed;

import android.content.Context;

/**
 * A single input, the period: an int at byte 0 of info.data, as IntegerValueType keeps it.
 */
public class IntParamAdapter extends IntegerValueType {
	public IntParamAdapter(Context context) {
		super(context);
	}
}

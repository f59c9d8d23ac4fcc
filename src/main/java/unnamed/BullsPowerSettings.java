/*
 * Inherits everything from IntegerValueType; the constructor only forwards the context.
 */
package unnamed;

import android.content.Context;

/**
 * Bulls Power: the period, as Bears Power keeps it.
 */
public class BullsPowerSettings extends IntegerValueType {
	public BullsPowerSettings(Context context) {
		super(context);
	}
}

/*
 * Adds nothing to IntegerOptionType; the constructor only forwards the context.
 */
package unnamed;

import android.content.Context;

/**
 * Commodity Channel Index: the period and the applied price.
 */
public class CciSettings extends IntegerOptionType {
	public CciSettings(Context context) {
		super(context);
	}
}

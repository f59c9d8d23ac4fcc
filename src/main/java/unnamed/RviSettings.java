/*
 * Gives the Relative Vigor Index its settings list by passing the context to IntParamAdapter, and
 * adds nothing of its own.
 */
package unnamed;

import android.content.Context;

/**
 * Relative Vigor Index: the period.
 */
public class RviSettings extends IntParamAdapter {
	public RviSettings(Context context) {
		super(context);
	}
}

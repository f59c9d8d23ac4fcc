/*
 * Adds nothing to ParamAdapter; the constructor just forwards the context.
 */
package unnamed;

import android.content.Context;

/**
 * Fractals: no inputs, only its graphs' styles.
 */
public class FractalsSettings extends ParamAdapter {
	public FractalsSettings(Context context) {
		super(context);
	}
}

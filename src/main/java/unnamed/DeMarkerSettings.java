/*
 * Uses IntParamAdapter unchanged; the constructor just forwards the context.
 */
package unnamed;

import android.content.Context;

/**
 * DeMarker: the period.
 */
public class DeMarkerSettings extends IntParamAdapter {
	public DeMarkerSettings(Context context) {
		super(context);
	}
}

/*
 * Adds only the constructor; the single volumes input comes from VolumesSettings.
 */
package unnamed;

import android.content.Context;

/**
 * Market Facilitation Index: the volumes it uses.
 */
public class MarketFacilitationIndexSettings extends VolumesSettings {
	public MarketFacilitationIndexSettings(Context context) {
		super(context);
	}
}

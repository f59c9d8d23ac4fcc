/*
 * Reuses VolumesSettings unchanged, only passing the context to its constructor.
 */
package unnamed;

import android.content.Context;

/**
 * Accumulation/Distribution: the volumes it uses.
 */
public class AccumulationDistributionSettings extends VolumesSettings {
	public AccumulationDistributionSettings(Context context) {
		super(context);
	}
}

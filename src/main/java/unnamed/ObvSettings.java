/*
 * Adds only the constructor; the single volumes input comes from VolumesSettings.
 */
package unnamed;

import android.content.Context;

/**
 * On Balance Volume: the volumes it uses.
 */
public class ObvSettings extends VolumesSettings {
	public ObvSettings(Context context) {
		super(context);
	}
}

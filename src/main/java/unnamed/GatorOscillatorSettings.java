/*
 * Inherits all of AlligatorSettings; the constructor only forwards the context.
 */
package unnamed;

import android.content.Context;

/**
 * Gator Oscillator: the Alligator's inputs.
 */
public class GatorOscillatorSettings extends AlligatorSettings {
	public GatorOscillatorSettings(Context context) {
		super(context);
	}
}

/*
 * Adds nothing to ParamAdapter; the constructor only passes the context through.
 */
package unnamed;

import android.content.Context;

/**
 * Accelerator Oscillator: no inputs, only its graphs' styles.
 */
public class AcceleratorOscillatorSettings extends ParamAdapter {
	public AcceleratorOscillatorSettings(Context context) {
		super(context);
	}
}

/*
 * Adds nothing to ParamAdapter; the constructor only passes the context through.
 */
package unnamed;

import android.content.Context;

/**
 * Awesome Oscillator: no inputs, only its graphs' styles.
 */
public class AwesomeOscillatorSettings extends ParamAdapter {
	public AwesomeOscillatorSettings(Context context) {
		super(context);
	}
}

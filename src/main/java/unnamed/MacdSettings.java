/*
 * Adds only the constructor; fields, titles and layout all come from OsmaSettings.
 */
package unnamed;

import android.content.Context;

/**
 * MACD: fast EMA, slow EMA and signal SMA periods and the applied price, as OsMA keeps them.
 */
public class MacdSettings extends OsmaSettings {
	public MacdSettings(Context context) {
		super(context);
	}
}

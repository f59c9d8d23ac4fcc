// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the terminal's base natives.
package engine;

import android.content.res.AssetManager;

public final class TerminalNative {
	private TerminalNative() {
	}

	public static void setUnixTimeDelta(Object self, long delta) {
		State.timeDelta = delta;
	}

	/** A fixed device id: the hex of the first eight bytes of the MD5 of "device". */
	public static String getDeviceID() {
		byte[] hash = ServersBase.hashOf("device");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++)
			sb.append(String.format("%02X", hash[i]));
		return sb.toString();
	}

	public static void basesCheckDefaults(Object self, String filePath, AssetManager assetManager) {
	}

	public static void basesSaveCaches(Object self) {
	}
}

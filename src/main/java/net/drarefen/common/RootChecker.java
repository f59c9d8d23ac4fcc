/*
 * Probes a fixed list of su binary paths with File.exists and reports root as soon as any one of
 * them exists; no command is run.
 */
package net.drarefen.common;

import java.io.File;

public class RootChecker {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su",
			"/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su" };

	/** True when an su binary sits in one of the places root tools put it. */
	public static boolean isRooted() {
		for (String path : SU_PATHS)
			if (new File(path).exists())
				return true;
		return false;
	}
}

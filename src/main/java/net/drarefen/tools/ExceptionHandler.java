/*
 * Reads the installed package's version code and name through the package manager of the
 * application context. Both getters share one lookup. They fall back to 0 or an empty name when
 * there is no context yet or the package manager can't find the package.
 */
package net.drarefen.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.drarefen.transaction.MetaTrader5;

/**
 * Version of the installed application.
 */
public final class ExceptionHandler {
	private ExceptionHandler() {
	}

	public static int getVersionCode() {
		final PackageInfo info = packageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName() {
		final PackageInfo info = packageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private static PackageInfo packageInfo() {
		final Context context = MetaTrader5.getContext();
		if (context == null)
			return null;
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

/*
 * Keeps in a volatile flag whether the active network is connected; isConnected always re-reads
 * the state through update, so the flag only holds the last result any thread saw.
 */
package net.drarefen.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.drarefen.transaction.MetaTrader5;

/**
 * Network state of the device.
 */
public final class Connectivity {
	private static volatile boolean connected;

	private Connectivity() {
	}

	/**
	 * Reads the state of the active network again.
	 */
	public static void update() {
		final Context context = MetaTrader5.getContext();
		// A missing application context, a missing ConnectivityManager and no active network all
		// count as disconnected.
		final ConnectivityManager manager = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		connected = info != null && info.isConnected();
	}

	/**
	 * True when the active network is connected now.
	 */
	public static boolean isConnected() {
		update();
		return connected;
	}
}

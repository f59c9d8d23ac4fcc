/*
 * Compares the current thread's Looper with the main Looper and, on a mismatch, logs the calling
 * site through Journal.debug instead of throwing, so execution goes on either way.
 */
package net.drarefen.tools;

import android.os.Looper;

/**
 * Thread assertions: a call from the wrong thread is written to the journal with its stack.
 */
public final class Checks {
	private Checks() {
	}

	/**
	 * The caller must run on the main (UI) thread.
	 */
	public static void verify() {
		if (Looper.myLooper() != Looper.getMainLooper())
			report("called off the main thread");
	}

	/**
	 * The caller must not run on the main (UI) thread.
	 */
	public static void ensureBackgroundThread() {
		if (Looper.myLooper() == Looper.getMainLooper())
			report("called on the main thread");
	}

	private static void report(String problem) {
		final StackTraceElement[] stack = new Throwable().getStackTrace();
		// Index 0 is report and index 1 is verify or ensureBackgroundThread, so index 2 names the
		// method that made the wrong call; a shorter stack prints ?.
		Journal.debug("%1$s %2$s", stack.length > 2 ? stack[2].toString() : "?", problem);
	}
}

/*
 * Calls Journal.flush() before listing the log folder, then appends every file in it, whole, in
 * the order listFiles returns, which is unspecified. A missing folder gives an empty string; a
 * file that can't be read fails the test.
 */
package net.drarefen.transaction.settings;

import net.drarefen.tools.Journal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The app's journal as the journal screen reads it: the day files of the log folder. */
final class Journals {

	private Journals() {
	}

	static String text() {
		Journal.flush();
		StringBuilder text = new StringBuilder();
		File[] files = new File(Journal.getLogPath()).listFiles();
		for (File file : files == null ? new File[0] : files) {
			try {
				text.append(new String(Files.readAllBytes(file.toPath())));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return text.toString();
	}
}

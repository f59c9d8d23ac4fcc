/*
 * Gathers timestamped journal lines in a per-day list under one lock. add formats a line, appends
 * it and then flushes; flush writes only the lines past the written count, appending to the day's
 * file. The day, the list and the count are shared static state, guarded by the list's monitor.
 * While the log directory can't be had, lines wait in memory until a later call finds it.
 */
package net.drarefen.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The application journal. Lines are "time TAB tag: text"; they are kept in memory for the day and
 * appended at once to the day's file "YYYYMMDD.log" in the logs directory under the storage root
 * (lines logged before there is a storage root go out with the next one).
 */
public final class Journal {
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	//--- lines of the current day and the count of them already written to the file
	private static final ArrayList<String> lines = new ArrayList<>();
	private static String day;
	private static int written;

	private Journal() {
	}

	public static void add(String tag, String fmt, Object... args) {
		String text = fmt;
		// Without arguments the format is used as plain text, so a '%' in it is not read as a
		// conversion.
		if (fmt != null && args != null && args.length > 0)
			text = String.format(Locale.US, fmt, args);
		final Date now = new Date();
		synchronized (lines) {
			final String today = dayFormat.format(now);
			if (!today.equals(day)) {
				// The flush runs before the day changes, so yesterday's unwritten lines still go
				// to yesterday's file. Any lines still unwritten after it are dropped by the
				// clear.
				flush();
				lines.clear();
				written = 0;
				day = today;
			}
			lines.add(timeFormat.format(now) + '\t' + tag + ": " + text);
			flush();
		}
	}

	public static void debug(String fmt, Object... args) {
		add("Debug", fmt, args);
	}

	/**
	 * Appends the lines not yet written to the day's log file. Without a log directory the lines
	 * stay in memory for a later flush.
	 */
	public static void flush() {
		synchronized (lines) {
			if (day == null || written >= lines.size())
				return;
			final String dir = getLogPath();
			if (dir == null)
				return;
			final StringBuilder sb = new StringBuilder();
			for (int i = written; i < lines.size(); i++)
				sb.append(lines.get(i)).append('\n');
			try (FileOutputStream out = new FileOutputStream(new File(dir, day + ".log"), true)) {
				out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				// The count moves only after a successful write, so a failed write is retried in
				// full by the next flush.
				written = lines.size();
			} catch (IOException e) {
				// the lines are kept and written on the next flush
			}
		}
	}

	/**
	 * Directory of the log files, created when missing; null when there is no storage yet.
	 */
	public static String getLogPath() {
		final File root = DeviceInfo.getStorageRoot();
		if (root == null)
			return null;
		final File dir = new File(root, "logs");
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		return dir.getAbsolutePath();
	}
}

/*
 * Formats epoch milliseconds as a short date and time in the default locale, always in UTC
 * whatever the device zone is.
 */
package net.drarefen.tools;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time texts of chart object parameters.
 */
public final class TimeUtils {
	private TimeUtils() {
	}

	/**
	 * Date and time (milliseconds, shown in UTC, the chart's server time) in the device locale's
	 * short form.
	 */
	public static String formatTime(long time) {
		final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
		// Without this the formatter would use the device's own time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}

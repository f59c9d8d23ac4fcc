// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the store of calendar alerts.
package engine;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.types.CalendarAlert;

public final class AlertsBase {
	private static final List<CalendarAlert> _sAlerts = new ArrayList<>();

	private AlertsBase() {
	}

	public static boolean baseInitialize(Object self, String storagePath) {
		return true;
	}

	public static boolean baseSave(Object self) {
		return true;
	}

	/** Adds the alert, or replaces the one of the same event. */
	public static synchronized boolean addAlert(Object self, CalendarAlert alert, long flags) {
		_sAlerts.removeIf(a -> a.eventId == alert.eventId);
		_sAlerts.add(alert);
		return true;
	}

	public static synchronized boolean delAlert(Object self, long[] ticks) {
		boolean removed = false;
		for (long tick : ticks)
			removed |= _sAlerts.removeIf(a -> a.eventId == tick);
		return removed;
	}

	public static synchronized CalendarAlert alertById(Object self, long tick) {
		for (CalendarAlert a : _sAlerts)
			if (a.eventId == tick)
				return a;
		return null;
	}

	public static synchronized CalendarAlert alertByPosition(Object self, int position) {
		return position >= 0 && position < _sAlerts.size() ? _sAlerts.get(position) : null;
	}

	/** The alerts whose event time is at or before the given time. */
	public static synchronized CalendarAlert[] queryAlerts(Object self, long position) {
		List<CalendarAlert> result = new ArrayList<>();
		for (CalendarAlert a : _sAlerts)
			if (a.eventTiming <= position)
				result.add(a);
		return result.toArray(new CalendarAlert[0]);
	}

	/** The earliest event time after millis, 0 when none. */
	public static synchronized long nextAlertTime(Object self, long millis) {
		long next = 0;
		for (CalendarAlert a : _sAlerts)
			if (a.eventTiming > millis && (next == 0 || a.eventTiming < next))
				next = a.eventTiming;
		return next;
	}

	public static synchronized int total(Object self) {
		return _sAlerts.size();
	}
}

/*
 * Reads the events and variables kept in Finteza's private static fields by reflection, and
 * returns copies so tests can inspect them after the lock is released.
 */
package net.drarefen.transaction.settings;

import net.drarefen.finteza.Finteza;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app has handed to the analytics stand-in (read from its private fields). */
final class Analytics {

	private Analytics() {
	}

	/** The events in order, each "name" or "name {params}". */
	@SuppressWarnings("unchecked")
	static List<String> events() {
		// Locks the class object, the same monitor that static synchronized methods of Finteza
		// use, while the list is copied.
		synchronized (Finteza.class) {
			return new ArrayList<>((List<String>) read("events"));
		}
	}

	@SuppressWarnings("unchecked")
	static String variable(String name) {
		synchronized (Finteza.class) {
			return new HashMap<>((Map<String, String>) read("variables")).get(name);
		}
	}

	private static Object read(String field) {
		try {
			Field f = Finteza.class.getDeclaredField(field);
			f.setAccessible(true);
			// get(null) reads a static field; a missing or unreadable field becomes an
			// AssertionError, so the calling test fails.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

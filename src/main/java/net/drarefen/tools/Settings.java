/*
 * Wraps the application's "settings" preferences, found lazily through the process context and
 * cached once present. Typed getters fall back to their defaults, and setters commit synchronously
 * and report success. Objects round-trip through Java serialization and Base64 text under a string
 * key. The chart object types used last are kept as a comma-separated list of at most six, newest
 * first, which getLastUsedObjectTypes reads and setObjectType rewrites.
 */
package net.drarefen.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.ObjectInfo;

/**
 * Process-wide persistent settings, kept in the SharedPreferences "settings" of the application.
 * Serializable objects are stored as Base64 strings. Without an application context reads give
 * the defaults and writes are dropped.
 */
public final class Settings {
	private static final String LAST_OBJECT_TYPES = "Objects.LastUsed";
	private static final int LAST_OBJECT_COUNT = 6;
	private static SharedPreferences preferences;

	private Settings() {
	}

	private static synchronized SharedPreferences preferences() {
		// When no context exists yet nothing is cached, so a later call tries again.
		if (preferences == null) {
			final Context context = MetaTrader5.getContext();
			if (context != null)
				preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	public static String getString(String key, String def) {
		final SharedPreferences p = preferences();
		return p == null ? def : p.getString(key, def);
	}

	public static int getInt(String key, int def) {
		final SharedPreferences p = preferences();
		return p == null ? def : p.getInt(key, def);
	}

	public static long getLong(String key, long def) {
		final SharedPreferences p = preferences();
		return p == null ? def : p.getLong(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		final SharedPreferences p = preferences();
		return p == null ? def : p.getBoolean(key, def);
	}

	/**
	 * The object stored under the key by putObject, or null.
	 */
	public static Object getObject(String key) {
		final String data = getString(key, null);
		if (data == null)
			return null;
		// Malformed Base64 text makes decode throw an IllegalArgumentException, which is caught
		// below along with the stream errors.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			Journal.add("Settings", "can't read object '%1$s': %2$s", key, e.toString());
			return null;
		}
	}

	public static boolean putString(String key, String value) {
		final SharedPreferences p = preferences();
		// commit writes synchronously and returns whether it succeeded; the result is also false
		// when there are no preferences.
		return p != null && p.edit().putString(key, value).commit();
	}

	public static boolean putInt(String key, int value) {
		final SharedPreferences p = preferences();
		return p != null && p.edit().putInt(key, value).commit();
	}

	public static boolean putLong(String key, long value) {
		final SharedPreferences p = preferences();
		return p != null && p.edit().putLong(key, value).commit();
	}

	public static boolean setBoolean(String key, boolean value) {
		final SharedPreferences p = preferences();
		return p != null && p.edit().putBoolean(key, value).commit();
	}

	/**
	 * Stores a Serializable object; null removes the key.
	 */
	public static boolean putObject(String key, Serializable value) {
		if (value == null)
			return putString(key, null);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			Journal.add("Settings", "can't write object '%1$s': %2$s", key, e.toString());
			return false;
		}
		// NO_WRAP keeps the text on one line, and the DEFAULT decode in getObject reads it back.
		return putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
	}

	/**
	 * Market Watch view mode: 0 simple, 1 extended.
	 */
	public static int getViewMode() {
		return getInt("MarketWatch.ViewMode", 0);
	}

	public static boolean isNewsEnabled() {
		return getBoolean("News.LoadEnabled", true);
	}

	/**
	 * Chart object types used last, the latest first (the default favourites until one is used).
	 */
	public static List<Integer> getLastUsedObjectTypes() {
		final String stored = getString(LAST_OBJECT_TYPES, null);
		if (stored == null)
			return new ArrayList<>(ObjectInfo._sDefaultFavorites);
		final List<Integer> types = new ArrayList<>();
		for (String type : stored.split(","))
			if (!type.isEmpty())
				types.add(Integer.valueOf(type));
		return types;
	}

	/**
	 * Records a chart object type as the latest used one.
	 */
	public static void setObjectType(int type) {
		final List<Integer> types = getLastUsedObjectTypes();
		// The boxed Integer makes this a removal by value, not by index: with [3, 1, 5] and type 5
		// the list becomes [3, 1], then [5, 3, 1].
		types.remove(Integer.valueOf(type));
		types.add(0, type);
		final StringBuilder sb = new StringBuilder();
		// Only the first LAST_OBJECT_COUNT types are stored, so the oldest ones drop off.
		for (int i = 0; i < types.size() && i < LAST_OBJECT_COUNT; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(types.get(i));
		}
		putString(LAST_OBJECT_TYPES, sb.toString());
	}
}

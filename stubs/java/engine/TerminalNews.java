// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the news items of the data file with their read and favourite flags and categories.
package engine;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class TerminalNews {

	private static final class Item {
		long id;
		String by;
		String subject;
		long time;
		String category;
		String body;
		boolean isNew = true;
		boolean favorite;
		boolean loaded;
	}

	private static final List<Item> _sItems = new ArrayList<>();
	private static final List<String> _sHidden = new ArrayList<>();
	private static boolean _sLoaded;
	private static boolean _sOpen;
	private static boolean _sFavorites;
	private static int _sLanguage;

	/** A body field of the data file: "\\n" stands for a line break. */
	static String text(String field) {
		return field.replace("\\n", "\n");
	}

	static long time(String text) {
		return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private static NewsMessage message(Item item) {
		return new NewsMessage(item.id, item.by, item.subject, item.time, item.isNew, item.favorite, _sLanguage);
	}

	private static Item find(long id) {
		for (Item item : _sItems)
			if (item.id == id)
				return item;
		return null;
	}

	/** Shown items: the favourites in favourites mode, otherwise those of the shown categories. */
	private static List<Item> shown() {
		List<Item> list = new ArrayList<>();
		for (Item item : _sItems)
			if (_sFavorites ? item.favorite : !_sHidden.contains(item.category))
				list.add(item);
		return list;
	}

	private static List<String> categories() {
		List<String> list = new ArrayList<>();
		for (Item item : _sItems)
			if (!list.contains(item.category))
				list.add(item.category);
		return list;
	}

	/** News turned on again in the settings arrive at the list's next rebuild. */
	public static synchronized boolean newsRebuild(Object self) {
		if (_sOpen)
			load();
		return true;
	}

	public static synchronized int newsTotal(Object self) {
		return _sItems.size();
	}

	/** The items of the shown categories, in either mode. */
	public static synchronized int newsByCategoriesCount(Object self) {
		int count = 0;
		for (Item item : _sItems)
			if (!_sHidden.contains(item.category))
				count++;
		return count;
	}

	public static synchronized NewsMessage newsGetByIndex(Object self, long row) {
		Item item = find(row);
		return item == null ? null : message(item);
	}

	public static synchronized NewsMessage newsGetByPosition(Object self, int position) {
		List<Item> list = shown();
		return position < 0 || position >= list.size() ? null : message(list.get(position));
	}

	public static synchronized int newsGetCount(Object self) {
		return shown().size();
	}

	public static synchronized boolean newsLoad(Object self, String path, int datatype) {
		_sOpen = true;
		load();
		Publisher.pumpMessage(12, 0, 0, null);
		return true;
	}

	/** The data file's items, delivered once and only while "Load news" is on in the settings. */
	private static void load() {
		if (!_sLoaded && Settings.isNewsEnabled()) {
			for (String[] f : Data.lines("news")) {
				Item item = new Item();
				item.id = Long.parseLong(f[0]);
				item.by = f[1];
				item.subject = f[2];
				item.time = time(f[3]);
				item.category = f[4];
				item.body = text(f[5]);
				// An HTML fragment is given as a whole page, as the app expects of an HTML body.
				if (item.body.startsWith("<") && !item.body.regionMatches(true, 0, "<html", 0, 5) && !item.body.regionMatches(true, 0, "<!DOCTYPE", 0, 9))
					item.body = "<html><body>" + item.body + "</body></html>";
				_sItems.add(item);
			}
			_sItems.sort((a, b) -> Long.compare(b.time, a.time));
			_sLoaded = true;
		}
	}

	public static synchronized void newsDeleteAll(Object self) {
		_sItems.clear();
	}

	public static synchronized boolean newsSetLanguage(Object self, int lang) {
		_sLanguage = lang;
		return true;
	}

	/** A body is null until asked for: it then arrives and event 12 tells so. */
	public static boolean newsBodyGet(Object self, long row) {
		synchronized (TerminalNews.class) {
			Item item = find(row);
			if (item == null)
				return false;
			item.loaded = true;
		}
		Publisher.pumpMessage(12, 0, (int) row, null);
		return true;
	}

	public static synchronized String newsBodyGetText(Object self, long row) {
		Item item = find(row);
		return item == null || !item.loaded ? null : item.body;
	}

	public static void newsBaseShutdown(Object self) {
	}

	public static synchronized int newsGetCategoriesCount(Object self) {
		return categories().size();
	}

	public static synchronized NewsCategory newsGetCategory(Object self, int index) {
		List<String> list = categories();
		if (index < 0 || index >= list.size())
			return null;
		String name = list.get(index);
		int count = 0;
		for (Item item : _sItems)
			if (item.category.equals(name))
				count++;
		return new NewsCategory(name, count, !_sHidden.contains(name));
	}

	public static synchronized boolean newsToggleCategory(Object self, int index) {
		List<String> list = categories();
		if (index < 0 || index >= list.size())
			return false;
		String name = list.get(index);
		if (!_sHidden.remove(name))
			_sHidden.add(name);
		return true;
	}

	public static synchronized boolean newsDelete(Object self, long row) {
		return _sItems.remove(find(row));
	}

	public static synchronized void setReaded(Object self, long row) {
		Item item = find(row);
		if (item != null)
			item.isNew = false;
	}

	public static synchronized void newsShowFavorites(Object self, boolean set) {
		_sFavorites = set;
	}

	public static synchronized boolean newsNeedFavorites(Object self) {
		return _sFavorites;
	}

	public static synchronized boolean newsAddToFavorites(Object self, long row) {
		Item item = find(row);
		if (item == null)
			return false;
		item.favorite = true;
		return true;
	}

	public static synchronized boolean newsRemoveFromFavorites(Object self, long row) {
		Item item = find(row);
		if (item == null)
			return false;
		item.favorite = false;
		return true;
	}

	public static synchronized int newsFavoritesCount(Object self) {
		int count = 0;
		for (Item item : _sItems)
			if (item.favorite)
				count++;
		return count;
	}
}

// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the fixed symbol table of the data file, each symbol with its quote (moved by TerminalSelected).
package engine;

import net.drarefen.transaction.types.*;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TerminalSymbols {

	/** One symbol of the data file ("symbol" lines) with its quote. */
	static final class Sym {
		long id;
		String name;
		String description;
		String folder;
		int digits;
		double point;
		double contractSize;
		double bid;
		double ask;
		long volumeMin;
		long volumeStep;
		long volumeMax;
		String currencyMargin;
		String currencyProfit;
		int calcMode;
		int tradeMode;
		int execMode;
		int fixedSpread;
		int stopsLevel;
		int swapMode;
		double swapLong;
		double swapShort;
		double open;
		double high;
		double low;
		byte direction = SelectedRecord.DIRECTION_NONE;
		long time;
		SymbolInfo info;

		String path() {
			return folder + "\\" + name;
		}

		int spread() {
			return (int) Math.round((ask - bid) / point);
		}
	}

	private static List<Sym> _sSymbols;

	static synchronized List<Sym> symbols() {
		if (_sSymbols == null) {
			List<Sym> list = new ArrayList<>();
			long now = System.currentTimeMillis();
			for (String[] f : Data.lines("symbol")) {
				Sym s = new Sym();
				s.id = list.size() + 1;
				s.name = f[0];
				s.description = f[1];
				s.folder = f[2];
				s.digits = Integer.parseInt(f[3]);
				s.point = Math.pow(10, -s.digits);
				s.contractSize = Double.parseDouble(f[4]);
				s.bid = Double.parseDouble(f[5]);
				s.ask = Double.parseDouble(f[6]);
				s.volumeMin = lots(f[7]);
				s.volumeStep = lots(f[8]);
				s.volumeMax = lots(f[9]);
				s.currencyMargin = f[10];
				s.currencyProfit = f[11];
				s.calcMode = Integer.parseInt(f[12]);
				s.tradeMode = Integer.parseInt(f[13]);
				s.execMode = Integer.parseInt(f[14]);
				s.fixedSpread = Integer.parseInt(f[15]);
				s.stopsLevel = Integer.parseInt(f[16]);
				s.swapMode = Integer.parseInt(f[17]);
				s.swapLong = Double.parseDouble(f[18]);
				s.swapShort = Double.parseDouble(f[19]);
				s.open = s.high = s.low = s.bid;
				s.time = now;
				list.add(s);
			}
			_sSymbols = list;
		}
		return _sSymbols;
	}

	/** Lots as written in the data file to the engine's volume unit (1 lot = 100 000 000). */
	private static long lots(String value) {
		return Math.round(Double.parseDouble(value) * 100_000_000L);
	}

	/** value rounded to digits decimals. */
	static double round(double value, int digits) {
		double scale = Math.pow(10, digits);
		return Math.round(value * scale) / scale;
	}

	static Sym find(String name) {
		for (Sym s : symbols())
			if (s.name.equals(name))
				return s;
		return null;
	}

	static Sym find(long id) {
		for (Sym s : symbols())
			if (s.id == id)
				return s;
		return null;
	}

	static SymbolInfo info(Sym s) {
		if (s.info == null) {
			String[] sessions = {"", "00:00-24:00", "00:00-24:00", "00:00-24:00", "00:00-24:00", "00:00-24:00", ""};
			double[] rates = {1, 1, 1, 1, 1, 1, 1, 1};
			s.info = construct(SymbolInfo.class, s.id, s.name, "", "", "", s.description, "", 0, 0, "", 10,
					"", s.fixedSpread, s.digits, 0, s.stopsLevel, s.contractSize, s.currencyMargin, s.currencyProfit,
					2, s.calcMode, s.point, s.point * s.contractSize, 15, 0.0, 0.0, 0.0, 0.0,
					0, s.tradeMode, 0, s.volumeMin, s.volumeMax, s.volumeStep, 0L, s.swapMode, s.currencyMargin, s.swapLong, s.swapShort,
					3, 0L, 0L, 0.0, 0.0, s.execMode, 3, 15, 0L,
					127, 1, sessions, sessions.clone(), rates, rates.clone(), 0.0);
		}
		return s.info;
	}

	private static SymbolRecord record(Sym s, int rank, int start, int length, int reason) {
		return construct(SymbolRecord.class, s.id, s.name, s.description, s.path(), rank, start, length, reason);
	}

	//--- reflection helpers for the records whose constructors or update methods are private

	static <T> T construct(Class<T> type, Object... args) {
		try {
			for (Constructor<?> c : type.getDeclaredConstructors()) {
				if (c.getParameterCount() == args.length) {
					c.setAccessible(true);
					return type.cast(c.newInstance(args));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(type.getName(), e);
		}
		throw new IllegalStateException("no constructor " + type.getName() + "/" + args.length);
	}

	/** Calls the method name of target (a static one when target is a Class). */
	static void invoke(Object target, String name, Object... args) {
		try {
			for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					m.invoke(target, args);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
		throw new IllegalStateException("no method " + name);
	}

	static void setField(Object target, String name, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
	}

	//--- natives

	public static boolean symbolsStats(Object self, String symbolName, SymbolStats stats) {
		Sym s = find(symbolName);
		if (s == null || stats == null)
			return false;
		stats.updateQuotes(s.bid, s.high, s.low, s.ask, round(s.high + s.ask - s.bid, s.digits), round(s.low + s.ask - s.bid, s.digits), 0, 0, 0);
		stats.updateForex(s.point, s.point * s.contractSize);
		stats.updateCommon(0, 0, 0, 0, 0, 0, 0, s.calcMode, 0);
		stats.updateFeed(s.open, s.bid, 0, 0, 0, 0, 0);
		stats.updateBook(0, 0, 0, 0);
		stats.updateTrade(0, 0, 0, 0, 0, 0);
		// the last step moved bid and ask (bits 1, 8) and, where it reached them, the highs (2, 16) or the lows (4, 32)
		long up = s.direction == SelectedRecord.DIRECTION_UP ? 1 | 8 | (s.bid == s.high ? 2 | 16 : 0) : 0;
		long down = s.direction == SelectedRecord.DIRECTION_DOWN ? 1 | 8 | (s.bid == s.low ? 4 | 32 : 0) : 0;
		stats.updateMask(down, up);
		return true;
	}

	public static boolean symbolsFind(Object self, String symbol, List<SymbolRecord> symbolRecords) {
		String text = symbol.toLowerCase(Locale.ROOT);
		for (Sym s : symbols()) {
			int start = s.name.toLowerCase(Locale.ROOT).indexOf(text);
			if (start >= 0) {
				symbolRecords.add(record(s, 0, start, text.length(), 1));
				continue;
			}
			start = s.description.toLowerCase(Locale.ROOT).indexOf(text);
			if (start >= 0)
				symbolRecords.add(record(s, 1, start, text.length(), 2));
		}
		return true;
	}

	public static boolean symbolsGetGroups(Object self, List<String> symbolGroups) {
		for (Sym s : symbols())
			if (!symbolGroups.contains(s.folder))
				symbolGroups.add(s.folder);
		return true;
	}

	public static boolean symbolsGet(Object self, String groupName, List<SymbolRecord> symbolRecords, boolean all) {
		for (Sym s : symbols())
			if (s.folder.equals(groupName) && (all || !TerminalSelected.isSelected(s.id)))
				symbolRecords.add(record(s, 0, 0, 0, 0));
		return true;
	}

	public static SymbolInfo symbolsInfo(Object self, long id) {
		Sym s = find(id);
		return s == null ? null : info(s);
	}

	public static SymbolInfo symbolsInfo(Object self, String symbolName) {
		Sym s = find(symbolName);
		return s == null ? null : info(s);
	}

	public static boolean symbolsLoad(Object self, String userFolder, String path) {
		return !symbols().isEmpty();
	}

	public static void symbolsBaseShutdown(Object self) {
	}

	/** The deposit and withdrawal pages (null when none) of the server the path names (.../bases/<server>/symbols/groups-<login>.dat), null for an unknown server. */
	public static ConGroupRecord getConGroup(Object self, String path) {
		int end = path.lastIndexOf("/symbols/");
		ServersBase.Server s = end < 0 ? null : ServersBase.server(path.substring(path.lastIndexOf('/', end - 1) + 1, end));
		return s == null ? null : new ConGroupRecord(s.depositUrl, s.withdrawalUrl);
	}
}

// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the selected (market watch) symbols in their order; while an account is connected their quotes
// move a point up or down each second (spread kept) on the main looper.
package engine;

import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class TerminalSelected {
	private static final int MAX_SELECTED = 100;
	private static final List<Long> _sIds = new ArrayList<>();
	private static final Random _sRandom = new Random();
	private static final Runnable TICK = TerminalSelected::tick;
	private static Handler _sTicks;

	static synchronized boolean isSelected(long id) {
		return _sIds.contains(id);
	}

	private static SelectedRecord record(TerminalSymbols.Sym s) {
		return new SelectedRecord(s.id, s.name, s.description, (byte) s.digits, s.bid, s.ask, s.direction, s.direction,
				s.high, s.low, s.spread(), s.time, 10, s.point, 1, 0, 0);
	}

	/** Starts the quotes' steps unless one is due: one a second on the main looper (a step moves them only while the status is 4, connected). */
	static synchronized void startTicks() {
		if (_sTicks == null)
			_sTicks = new Handler(Looper.getMainLooper());
		if (!_sTicks.hasCallbacks(TICK))
			_sTicks.postDelayed(TICK, 1000);
	}

	/** Moves each selected symbol's bid and ask a point up or down, keeps its high and low, and publishes 19 for it. */
	private static void tick() {
		startTicks();
		if (State.status != 4)
			return;
		synchronized (TerminalSelected.class) {
			for (long id : _sIds) {
				TerminalSymbols.Sym s = TerminalSymbols.find(id);
				int step = _sRandom.nextBoolean() ? 1 : -1;
				s.bid = TerminalSymbols.round(s.bid + step * s.point, s.digits);
				s.ask = TerminalSymbols.round(s.ask + step * s.point, s.digits);
				s.high = Math.max(s.high, s.bid);
				s.low = Math.min(s.low, s.bid);
				s.direction = step > 0 ? SelectedRecord.DIRECTION_UP : SelectedRecord.DIRECTION_DOWN;
				s.time = System.currentTimeMillis();
			}
		}
		publishQuotes();
	}

	/** Publishes event 19 (code = symbol id) for each selected symbol, so that its row takes the quote. */
	static void publishQuotes() {
		List<Long> ids;
		synchronized (TerminalSelected.class) {
			ids = new ArrayList<>(_sIds);
		}
		for (long id : ids)
			Publisher.pumpMessage(19, (int) id, 0, null);
	}

	public static void selectedSave(Object self) {
	}

	public static boolean selectedUpdate(Object self, SelectedRecord sObj) {
		TerminalSymbols.Sym s = TerminalSymbols.find(sObj.id);
		if (s == null)
			return false;
		TerminalSymbols.setField(sObj, "_mBid", s.bid);
		TerminalSymbols.setField(sObj, "_mAsk", s.ask);
		TerminalSymbols.setField(sObj, "_mBidDirection", s.direction);
		TerminalSymbols.setField(sObj, "_mAskDirection", s.direction);
		TerminalSymbols.setField(sObj, "_mHigh", s.high);
		TerminalSymbols.setField(sObj, "_mLow", s.low);
		TerminalSymbols.setField(sObj, "_mTime", s.time);
		return true;
	}

	/** Moves the entry at position fromId by toID places (the caller passes position and delta). */
	public static boolean selectedShift(Object self, int fromId, int toID) {
		synchronized (TerminalSelected.class) {
			int to = fromId + toID;
			if (fromId < 0 || fromId >= _sIds.size() || to < 0 || to >= _sIds.size())
				return false;
			_sIds.add(to, _sIds.remove(fromId));
		}
		Publisher.pumpMessage(9, 0, 0, null);
		return true;
	}

	public static boolean selectedAdd(Object self, String symbol) {
		TerminalSymbols.Sym s = TerminalSymbols.find(symbol);
		synchronized (TerminalSelected.class) {
			if (s == null)
				return false;
			// a symbol already in the list stays where it is
			if (_sIds.contains(s.id))
				return true;
			if (_sIds.size() >= MAX_SELECTED) {
				Publisher.pumpMessage(1006, 0, 0, null);
				return false;
			}
			_sIds.add(s.id);
		}
		Publisher.pumpMessage(9, 0, 0, null);
		Publisher.pumpMessage(19, (int) s.id, 0, null);
		return true;
	}

	public static synchronized boolean selectedGet(Object self, List<SelectedRecord> symArray) {
		startTicks();
		for (long id : _sIds)
			symArray.add(record(TerminalSymbols.find(id)));
		return true;
	}

	public static synchronized SelectedRecord selectedGet(Object self, String symbol) {
		TerminalSymbols.Sym s = TerminalSymbols.find(symbol);
		return s == null || !_sIds.contains(s.id) ? null : record(s);
	}

	public static boolean selectedCanDelete(Object self, long id) {
		TerminalSymbols.Sym s = TerminalSymbols.find(id);
		return s != null && !TerminalTrade.hasTrades(s.name);
	}

	public static boolean selectedDelete(Object self, long id[]) {
		synchronized (TerminalSelected.class) {
			for (long one : id)
				if (selectedCanDelete(self, one))
					_sIds.remove(Long.valueOf(one));
		}
		Publisher.pumpMessage(9, 0, 0, null);
		return true;
	}

	public static boolean selectedIsTradable(Object self, String symbol) {
		TerminalSymbols.Sym s = TerminalSymbols.find(symbol);
		return s != null && s.tradeMode != 0;
	}

	public static synchronized boolean selectedGetTradable(Object self, List<SymbolInfo> symArray) {
		for (long id : _sIds) {
			TerminalSymbols.Sym s = TerminalSymbols.find(id);
			if (s.tradeMode != 0)
				symArray.add(TerminalSymbols.info(s));
		}
		return true;
	}

	public static boolean selectedIsMarketOpen(Object self, String symbol) {
		return TerminalSymbols.find(symbol) != null;
	}

	/** On the first load (empty list) every symbol of the data file is selected; the quotes' steps restart. */
	public static synchronized boolean selectedLoad(Object self, String userFolder) {
		if (_sIds.isEmpty())
			for (TerminalSymbols.Sym s : TerminalSymbols.symbols())
				_sIds.add(s.id);
		startTicks();
		return true;
	}

	public static synchronized void selectedBaseShutdown(Object self, boolean delete) {
		if (delete)
			_sIds.clear();
	}
}

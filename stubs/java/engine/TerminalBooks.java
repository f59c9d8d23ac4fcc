// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// a small order book around the symbol's quote.
package engine;

import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;

public final class TerminalBooks {

	public static void booksBaseShutdown(Object self) {
	}

	/**
	 * levels asks (highest first) then levels bids, one point apart, 1 lot more on each level further
	 * out; a forex symbol's volumes are in its contract units (lots times the contract size).
	 */
	public static RowBook[] booksGetDrawableData(Object self, long position, int levels) {
		TerminalSymbols.Sym s = TerminalSymbols.find(position);
		int count = Math.max(levels, 0);
		long lot = s == null || s.calcMode != SymbolInfo.TRADE_MODE_FOREX ? 100_000_000L : 100_000_000L * (long) s.contractSize;
		RowBook[] rows = new RowBook[count * 2];
		if (s == null)
			return rows;
		for (int i = 0; i < count; i++) {
			int level = count - 1 - i;
			rows[i] = TerminalSymbols.construct(RowBook.class, (level + 1) * lot, TerminalSymbols.round(s.ask + level * s.point, s.digits), RowBook.HST_BOOK_TYPE_SELL);
			rows[count + i] = TerminalSymbols.construct(RowBook.class, (i + 1) * lot, TerminalSymbols.round(s.bid - i * s.point, s.digits), RowBook.HST_BOOK_TYPE_BUY);
		}
		return rows;
	}

	public static double booksGetPoints(Object self, long position) {
		TerminalSymbols.Sym s = TerminalSymbols.find(position);
		return s == null ? 0 : s.point;
	}

	public static boolean booksSet(Object self, String acl) {
		if (TerminalSymbols.find(acl) == null)
			return false;
		Publisher.pumpMessage(21, 0, 0, null);
		return true;
	}

	public static void booksClear(Object self) {
	}
}

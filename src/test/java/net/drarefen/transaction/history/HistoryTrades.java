/*
 * Builds one trade history on the connected demo account by sending requests through Terminal, as
 * the trade screens would. Two market positions are opened and closed, then a pending order is
 * placed and removed. make is guarded so it trades only once per account, and send idles the main
 * looper after each request so the next step sees the resulting positions and orders.
 */
package net.drarefen.transaction.history;

import android.os.Looper;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import unnamed.VolumeConverter;

import static org.junit.Assert.assertTrue;

/**
 * Makes a history as the trade screens do, once for the connected account: EURUSD bought 0.1 lot
 * and closed (-1.50), GBPUSD sold 0.2 lot and closed (-3.40), an EURUSD buy limit placed and
 * deleted; with the deposit of 10000 that gives 5 orders (4 filled, 1 canceled) and 5 deals.
 */
final class HistoryTrades {

	private HistoryTrades() {
	}

	static void make() {
		Terminal terminal = Terminal.current();
		// When the terminal already reports symbols for the history filter, the history was
		// already made and nothing is sent; repeating the trades would double the counts the tests
		// expect.
		if (terminal.tradeHistoryFilterSymbolCount(1) > 0)
			return;
		AppTestBase.nextTick("EURUSD");
		openAndClose("EURUSD", 0, 0.1);
		openAndClose("GBPUSD", 1, 0.2);
		TradeAction pending = new TradeAction();
		pending.action = TradeAction.TA_PENDING;
		pending.symbol = "EURUSD";
		pending.type = TradeOrder.OP_BUY_LIMIT;
		pending.price = 1.08;
		pending.volume = VolumeConverter.toLong(0.1);
		send(pending);
		List<TradeOrder> orders = new ArrayList<>();
		terminal.tradeOrdersGet(orders);
		TradeAction remove = new TradeAction();
		remove.action = TradeAction.TA_REMOVE;
		remove.symbol = "EURUSD";
		// Both positions are closed by now, so the only working order is the new pending one,
		// found at index 0.
		remove.order = orders.get(0).order;
		send(remove);
	}

	/** Opens a market position and closes it, as the order screen and the trade list do. */
	private static void openAndClose(String symbol, int type, double lots) {
		Terminal terminal = Terminal.current();
		TradeAction open = new TradeAction();
		open.action = TradeAction.TA_INSTANT;
		open.symbol = symbol;
		open.type = type;
		open.volume = VolumeConverter.toLong(lots);
		// Type 0 opens at the symbol's ask and any other type at its bid, taken from the selected
		// quotes.
		open.price = type == 0 ? terminal.selectedGet(symbol).getAsk() : terminal.selectedGet(symbol).getBid();
		send(open);
		List<TradePosition> positions = new ArrayList<>();
		terminal.tradePositionsGet(positions);
		// positions.get(0) relies on this being the only open position, since the earlier one was
		// already closed. The close request is built from that position and the symbol info, then
		// flagged as a close.
		TradeAction close = TradeAction.fromPosition(positions.get(0), terminal.symbolsInfo(symbol));
		close.setFlag(TradeAction.TA_FLAG_CLOSE);
		send(close);
	}

	private static void send(TradeAction action) {
		// The request must be accepted with a result above 0. Idling the main looper lets the
		// posted results run before the next request or read.
		assertTrue(Terminal.current().tradeRequestSend(action) > 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}

package net.drarefen.transaction.trade;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Spinner;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.trade.OrderCloseByFragment;
import net.drarefen.transaction.ui.trade.OrderFragment;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.transaction.ui.trade.dialogs.OrderTypeAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives the order screen through TradeTestBase's helpers: it opens a new order or a position's
 * swipe menu, fills fields with type, taps buttons and reads the outcome with sendResult. It
 * checks market, pending, instant, request and close-by trades, as well as modifying, closing and
 * deleting them. Volumes on positions are in units where 1.00 lot is 100,000,000, as the partial
 * close shows: 0.40 closed leaves 60,000,000. chooseType finds a spinner entry by two of its
 * fields, and positionWith looks a position up by id among the current positions.
 */
public class OrderTest extends TradeTestBase {

	/**
	 * Selects the spinner entry whose type field equals action and whose volume field equals type,
	 * as these fields are compared below, and then runs the main looper so the screen rebuilds for
	 * the chosen type.
	 */
	private void chooseType(int action, int type) {
		Spinner types = (Spinner) view(R.id.order_type);
		for (int i = 0; i < types.getCount(); i++) {
			OrderTypeAdapter.OrderTypeItem item = (OrderTypeAdapter.OrderTypeItem) types.getItemAtPosition(i);
			if (item.type == action && item.volume == type) {
				types.setSelection(i);
				idle();
				return;
			}
		}
		// No matching entry fails the test and names the pair searched for.
		throw new AssertionError("no order type " + action + "/" + type);
	}

	@Test
	public void marketBuyIsSentAndItsResultDescribedBeforeGoingBackToTheTradeTab() {
		startTrade();
		OrderFragment order = newOrder();
		chooseSymbol(order, "EURUSD");
		assertEquals("EURUSD", title());
		assertTrue(view(R.id.nav_bar).isShown());
		// The ask read before buying, formatted to 5 digits as the result text shows it.
		String ask = NumberFormatter.formatPrice(Terminal.current().selectedGet("EURUSD").getAsk(), 5);
		click(R.id.button_buy);
		assertEquals("Done", sendResult());
		// The result text starts with the side, volumes, symbol and the price dealt at.
		assertTrue(text(R.id.request_result_info).startsWith("BUY 1.00 / 1.00\nEURUSD at " + ask));
		waitShown(TradeFragment.class);
	}

	@Test
	public void pendingOrderNeedsAPriceAndIsPlacedOnceTheOrderIsSeenPlaced() {
		startTrade();
		chooseSymbol(newOrder(), "GBPUSD");
		chooseType(5, TradeOrder.OP_BUY_LIMIT);
		assertTrue(view(R.id.place_bar).isShown());
		assertTrue(view(R.id.price_row).isShown());
		// Placing is disabled until a price is entered.
		assertFalse(view(R.id.button_place).isEnabled());
		type(R.id.price, "1.26000");
		assertTrue(view(R.id.button_place).isEnabled());
		int before = orders().size();
		click(R.id.button_place);
		// The order only counts once the terminal reports it placed, so it can be read back
		// straight away.
		assertEquals("Placed", sendResult());
		assertEquals(before + 1, orders().size());
		TradeOrder placed = orders().get(before);
		assertEquals(TradeOrder.OP_BUY_LIMIT, placed.type);
		assertEquals(1.26, placed.priceOpen, 1e-9);
	}

	@Test
	public void pendingPriceOnTheWrongSideAndStopsOnTheWrongSideOrTooCloseAreRefused() {
		startTrade();
		chooseSymbol(newOrder(), "GBPUSD");
		chooseType(5, TradeOrder.OP_BUY_LIMIT);
		// 1.30000 puts the buy limit on the wrong side of the price, so Place stays disabled.
		type(R.id.price, "1.30000");
		assertFalse(view(R.id.button_place).isEnabled());
		type(R.id.price, "1.26000");
		// A stop loss above the entry, and one only 5 points below it, are both refused.
		for (String sl : new String[] {"1.27000", "1.25995"}) {
			type(R.id.sl, sl);
			assertFalse(sl, view(R.id.button_place).isEnabled());
		}
		// A stop loss a full 1,000 points below the entry is accepted.
		type(R.id.sl, "1.25000");
		assertTrue(view(R.id.button_place).isEnabled());
	}

	@Test
	public void anInstantOrderOffTheQuoteIsRequotedAndAcceptingBuysAtTheNewAsk() {
		startTrade();
		TradeAction action = new TradeAction();
		action.action = TradeAction.TA_INSTANT;
		action.symbol = "EURUSD";
		// 1.00 lot in the volume units above.
		action.volume = 100_000_000L;
		// A price of 1 is far from the quote, so the server answers with a requote.
		action.price = 1;
		int before = positions().size();
		Terminal.current().tradeRequestSend(action);
		ShadowLooper.idleMainLooper();
		SelectedRecord quote = Terminal.current().selectedGet("EURUSD");
		// The requote dialog shows the new bid/ask pair, which are the prices accepting deals at.
		assertEquals(NumberFormatter.formatPrice(quote.getBid(), 5) + "/" + NumberFormatter.formatPrice(quote.getAsk(), 5),
				((TextView) lastDialog().findViewById(R.id.prices)).getText().toString());
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(quote.getAsk(), positions().get(before).priceOpen, 1e-9);
	}

	@Test
	public void volumeBelowTheSymbolsMinimumIsCorrectedToTheMinimum() {
		startTrade();
		chooseSymbol(newOrder(), "USDJPY");
		// A volume of 0 is corrected to the symbol's minimum of 0.01, and 500 is capped at 100.00.
		type(R.id.volume, "0");
		assertEquals("0.01", typed(R.id.volume));
		type(R.id.volume, "500");
		assertEquals("100.00", typed(R.id.volume));
		type(R.id.volume, "0.00");
		int before = positions().size();
		click(R.id.button_buy);
		assertEquals("Done", sendResult());
		// "0.00" is raised to 0.01 as well, so the buy opens 1,000,000 units, i.e. 0.01 of a
		// 100,000,000 lot.
		assertEquals(1000000L, positions().get(before).volume);
	}

	@Test
	public void modifyingAPositionSetsItsStopLossAndTakeProfit() {
		startTrade();
		TradePosition position = buy("EURUSD");
		swipeAndTap(position, R.id.edit);
		waitShown(OrderFragment.class);
		assertEquals("Modify position #" + position.id, title());
		assertTrue(view(R.id.modify_bar).isShown());
		type(R.id.sl, "1.07000");
		type(R.id.tp, "1.10000");
		EditText sl = view(R.id.sl).findViewById(R.id.amount_edit);
		// The stop loss field must be wide enough, after padding, to show the whole price.
		assertTrue(sl.getWidth() - sl.getTotalPaddingLeft() - sl.getTotalPaddingRight() >= sl.getPaint().measureText("1.07000"));
		click(R.id.button_modify);
		assertEquals("Done", sendResult());
		// The result lists each change as old -> new.
		assertTrue(text(R.id.request_result_info).contains("sl: 0.00000 -> 1.07000"));
		TradePosition modified = positionWith(position.id);
		assertEquals(1.07, modified.sl, 1e-9);
		assertEquals(1.10, modified.tp, 1e-9);
	}

	@Test
	public void closingPartOfAPositionLeavesTheRest() {
		startTrade();
		TradePosition position = buy("EURUSD");
		swipeAndTap(position, R.id.close);
		waitShown(OrderFragment.class);
		assertEquals("buy 1.00 EURUSD at " + NumberFormatter.formatPrice(position.priceOpen, 5), subtitle());
		type(R.id.volume, "0.40");
		click(R.id.button_close);
		assertEquals("Done", sendResult());
		// Closing 0.40 of 1.00 leaves 0.60, i.e. 60,000,000 units.
		assertEquals(60000000L, positionWith(position.id).volume);
		waitShown(TradeFragment.class);
		swipeAndTap(positionWith(position.id), R.id.close);
		waitShown(OrderFragment.class);
		// The close screen prefills the remaining volume, so this close removes the position.
		assertEquals("0.60", typed(R.id.volume));
		click(R.id.button_close);
		assertEquals("Done", sendResult());
		assertEquals(null, positionWith(position.id));
	}

	@Test
	public void closeByAnOppositePositionClosesBoth() {
		startTrade();
		TradePosition bought = buy("GBPUSD");
		TradePosition sold = trade("GBPUSD", R.id.button_sell);
		swipeAndTap(bought, R.id.close_by);
		waitShown(OrderCloseByFragment.class);
		ViewGroup list = (ViewGroup) view(R.id.trades);
		// Picks the opposite position by the TradePosition held in each row's tag.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TradePosition) list.getChildAt(i).getTag()).id == sold.id)
				list.getChildAt(i).performClick();
		assertEquals("CLOSE by #" + sold.id, text(R.id.button_close));
		click(R.id.button_close);
		assertEquals("Done", sendResult());
		assertEquals("Close #" + bought.id + " by #" + sold.id, text(R.id.request_result_info));
		assertEquals(null, positionWith(bought.id));
		assertEquals(null, positionWith(sold.id));
	}

	@Test
	public void deletingAPendingOrderAfterConfirmationRemovesIt() {
		startTrade();
		chooseSymbol(newOrder(), "EURUSD");
		chooseType(5, TradeOrder.OP_SELL_STOP);
		type(R.id.price, "1.08000");
		click(R.id.button_place);
		assertEquals("Placed", sendResult());
		TradeOrder order = orders().get(orders().size() - 1);
		waitShown(TradeFragment.class);
		swipeAndTap(order, R.id.close);
		// Deleting asks first in an alert dialog that names the order.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete order #" + order.order + " sell stop 1 EURUSD at 1.08000?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion is asynchronous, so the test waits until no order with that number is left.
		waitFor("order deleted", () -> orders().stream().noneMatch(o -> o.order == order.order));
	}

	@Test
	public void requestExecutionAsksForAPriceThenDealsAtIt() {
		startTrade();
		chooseSymbol(newOrder(), "US500");
		assertTrue(view(R.id.request_bar).isShown());
		// With request execution the price bar stays hidden until prices are requested.
		assertFalse(view(R.id.nav_bar).isShown());
		click(R.id.button_request);
		waitFor("prices", () -> view(R.id.nav_bar).isShown());
		int before = positions().size();
		double ask = Terminal.current().selectedGet("US500").getAsk();
		click(R.id.button_buy);
		assertEquals("Done", sendResult());
		assertEquals(ask, positions().get(before).priceOpen, 1e-9);
	}

	@Test
	public void requestedPricesExpireAfterTheSymbolsTimeout() {
		startTrade();
		chooseSymbol(newOrder(), "US500");
		click(R.id.button_request);
		waitFor("prices", () -> view(R.id.nav_bar).isShown());
		// Runs the looper 16 seconds ahead, past the time the requested prices stay valid, so they
		// expire.
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		assertEquals("The price has changed", text(R.id.request_state));
		assertTrue(view(R.id.request_bar).isShown());
		assertTrue(view(R.id.button_request).isEnabled());
	}

	/**
	 * Null once the position is gone, which the close tests rely on.
	 */
	private static TradePosition positionWith(long id) {
		for (TradePosition p : positions())
			if (p.id == id)
				return p;
		return null;
	}
}

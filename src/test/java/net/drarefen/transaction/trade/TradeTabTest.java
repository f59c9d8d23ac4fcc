/*
 * Robolectric tests of the trade tab that drive the running app the way a user would, through
 * clicks, long presses, swipes, popups and menu items, and then compare the screens with the
 * terminal's position and order lists and with the saved Settings. Every test first sets the
 * shared activity, either through startTrade or through startApp followed by openTrade, because
 * all helpers of TradeTestBase read views through it. Orders and positions are created through the
 * real order screen, so each test also runs the full placing path.
 */
package net.drarefen.transaction.trade;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.trade.dialogs.OrderTypeAdapter;
import net.drarefen.transaction.ui.trade.OrderFragment;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.transaction.ui.trade.TradeRecordView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TradeTabTest extends TradeTestBase {

	@Test
	public void tradeTabShowsAccountMoneyAndTheOpenPositionWithItsProfit() {
		startTrade();
		// The count is taken before buying because buy returns the entry at this old count, which
		// is the first new position.
		int before = positions().size();
		TradePosition position = buy("EURUSD");
		assertEquals(before + 1, positions().size());
		assertEquals("EURUSD", position.symbol);
		// The order screen's default volume is never changed by buy, so this exact stored value
		// breaks if that default changes.
		assertEquals(100000000L, position.volume);
		// row scrolls the list to the position and returns its row; the tag of the record view is
		// the record the row is drawn from.
		TradeRecordView record = row(position).findViewById(R.id.trade_record);
		assertEquals(position.id, ((TradePosition) record.getTag()).id);
		TradePosition shown = (TradePosition) record.getTag();
		// Profit must equal the rounded price difference times 100000, for example close 1.08512
		// less open 1.08500 gives 12; the tiny delta allows no other value.
		assertEquals(Math.round((shown.priceClose - position.priceOpen) * 100000), shown.profit, 1e-9);
		assertEquals("10000.00", text(R.id.balance));
		// Equity and margin move with prices, so only their presence is checked.
		assertTrue(text(R.id.equity).length() > 0);
		assertTrue(text(R.id.margin).length() > 0);
	}

	@Test
	public void anAccountOpenedWithADepositOf5000HasThatBalance() {
		// The app is started and connected by hand so that a different account is logged in before
		// the usual openTrade path.
		activity = startApp();
		connect("Other Markets-Server", 7001, "Master7!");
		openTrade();
		assertEquals("5000.00", text(R.id.balance));
	}

	@Test
	public void swipeCloseOnAPositionOpensTheCloseScreen() {
		startTrade();
		TradePosition position = buy("GBPUSD");
		swipeAndTap(position, R.id.close);
		waitShown(OrderFragment.class);
		assertEquals("Close position #" + position.id, title());
	}

	@Test
	public void balanceMenuOpensTheDepositPageOfTheAccountsGroup() {
		startTrade();
		ViewGroup menu = activity.findViewById(R.id.actionbar_menu);
		View balance = null;
		// The Balance item is accepted as either an icon with that content description or a text
		// view with that text; the last child that matches wins.
		for (int i = 0; i < menu.getChildCount(); i++)
			if ("Balance".equals(String.valueOf(menu.getChildAt(i).getContentDescription())) || menu.getChildAt(i) instanceof TextView
					&& "Balance".equals(((TextView) menu.getChildAt(i)).getText().toString()))
				balance = menu.getChildAt(i);
		balance.performClick();
		idle();
		View deposit = withText(latestPopup().getContentView(), "Deposit");
		assertTrue(withText(latestPopup().getContentView(), "Withdrawal") != null);
		deposit.performClick();
		idle();
		// Robolectric records intents instead of starting them, so the deposit click is seen here
		// as the next started activity.
		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertTrue(opened.getDataString().startsWith("https://www.demo-broker.example/deposit"));
	}

	@Test
	public void longPressOnAPendingOrderOffersItsActionsAndModifyOpensTheOrder() {
		startTrade();
		chooseSymbol(newOrder(), "EURUSD");
		Spinner types = (Spinner) view(R.id.order_type);
		// Selects the type entry whose volume field holds TradeOrder.OP_BUY_STOP; when several
		// entries match the last one stays selected, and with none the type does not change.
		for (int i = 0; i < types.getCount(); i++)
			if (((OrderTypeAdapter.OrderTypeItem) types.getItemAtPosition(i)).volume == TradeOrder.OP_BUY_STOP)
				types.setSelection(i);
		idle();
		type(R.id.price, "1.09000");
		click(R.id.button_place);
		sendResult();
		waitShown(TradeFragment.class);
		// The order just placed is taken to be the last one in the terminal's list.
		TradeOrder order = orders().get(orders().size() - 1);
		row(order).performLongClick();
		idle();
		View menu = latestPopup().getContentView();
		for (String item : Arrays.asList("Delete order", activity.getString(R.string.position_trade), "Chart"))
			assertTrue(item, withText(menu, item) != null);
		// The popup of a pending order must not offer closing, which only applies to positions.
		assertEquals(null, withText(menu, "Close position"));
		withText(menu, "Modify order").performClick();
		idle();
		waitShown(OrderFragment.class);
		assertEquals("Modify order #" + order.order, title());
		// The modify screen is refilled with the order's own price.
		assertEquals("1.09000", typed(R.id.price));
	}

	@Test
	public void sortMenuSortsThePositionsBySymbolAndKeepsTheChoice() {
		startTrade();
		buy("GBPUSD");
		buy("EURUSD");
		shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_history_sort));
		idle();
		ListView options = (ListView) latestPopup().getContentView();
		// Picks the third option; the next line fixes that it is stored as sort mode 5, so list
		// index and stored mode differ.
		options.performItemClick(null, 2, 2);
		idle();
		assertEquals(5, Settings.getInt("Trade.SortMode", -1));
		// The direction is read back rather than assumed, so either order passes as long as the
		// list follows it.
		boolean descending = Settings.getBoolean("Trade.SortDirection", false);
		ListView list = (ListView) view(R.id.trades);
		List<String> symbols = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof TradePosition)
				symbols.add(((TradePosition) list.getAdapter().getItem(i)).symbol);
		List<String> sorted = new ArrayList<>(symbols);
		sorted.sort(descending ? Comparator.reverseOrder() : Comparator.naturalOrder());
		assertEquals(sorted, symbols);
		assertTrue(symbols.containsAll(Arrays.asList("EURUSD", "GBPUSD")));
	}
}

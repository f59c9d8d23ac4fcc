/*
 * Checks the history screen against the trades that HistoryTrades.make records after the demo
 * connection: two closed positions (GBPUSD and EURUSD), five history orders and five deals, one of
 * them a balance deal. openHistory must run first in each test, because it sets the activity that
 * pickFromMenu reads. It picks the tab by index: 0 positions, 1 orders, 2 deals. Rows come from
 * the list adapter past its two header views, and totals come from the summary text views. The
 * checks therefore cover both the records Terminal reports and how the fragment shows them.
 */
package net.drarefen.transaction.history;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.history.HistoryFragment;
import net.drarefen.transaction.ui.trade.TradeRecordView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadow.api.Shadow.extract;

/**
 * The history screen on a phone, with the history of HistoryTrades.
 */
public class HistoryTest extends AppTestBase {

	private MainActivity activity;

	//--- setup

	/** Connected, with the history made, the history screen opened from the bottom bar on the given tab. */
	private HistoryFragment openHistory(int tab) {
		activity = startApp();
		connectDemo();
		// The history is made after connecting, so the screen opens on those trades.
		HistoryTrades.make();
		clickView(R.id.bottom_bar_history);
		HistoryFragment fragment = (HistoryFragment) shown(activity);
		// The tab bar is the list's first header, so the tab is chosen by index before any rows
		// are read.
		clickTab(list(fragment), tab);
		idle();
		return fragment;
	}

	private static ListView list(HistoryFragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.history);
	}

	/** The records of the list's rows (after the two header views: tab bar and period summary). */
	private static List<Object> rows(HistoryFragment fragment) {
		ListAdapter adapter = list(fragment).getAdapter();
		List<Object> rows = new ArrayList<>();
		// Starts at 2 to skip the tab bar and summary headers; getItem returns the record objects
		// rather than views.
		for (int i = 2; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	private String text(HistoryFragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private boolean lineShown(HistoryFragment fragment, int id) {
		// A summary line counts as shown only when VISIBLE; both INVISIBLE and GONE count as
		// hidden.
		return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a toolbar menu item and then the row at position of the list popup it opens. */
	private void pickFromMenu(int menuId, int position) {
		activity.findViewById(menuId).performClick();
		idle();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		// The popup's content view is itself the list of menu choices.
		ListView list = (ListView) popup.getContentView();
		// The position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Taps a tab of the tab bar, the list's first header view. */
	private static void clickTab(ListView list, int tab) {
		// For a header position, the header adapter returns the header view already placed in the
		// list, so clicking its child acts on the real tab bar.
		ViewGroup tabBar = (ViewGroup) list.getAdapter().getView(0, null, list);
		tabBar.getChildAt(tab).performClick();
	}

	//--- jobs

	@Test
	public void positionsTabListsClosedPositionsWithTheirTotals() {
		HistoryFragment fragment = openHistory(0);
		List<Object> rows = rows(fragment);
		assertEquals(2, rows.size());
		// The row order depends on the stored sort, so GBPUSD is taken from whichever row holds
		// it.
		HistoryPosition gbpusd = (HistoryPosition) rows.get(((HistoryPosition) rows.get(0)).symbol.equals("GBPUSD") ? 0 : 1);
		assertEquals("GBPUSD", gbpusd.symbol);
		assertEquals(1, gbpusd.type);
		assertEquals(-3.40, gbpusd.profit, 1e-9);
		// The profit of -4.90 is the sum over both positions, GBPUSD's -3.40 included. The balance
		// is the deposit plus that sum: 10000.00 - 4.90 = 9995.10.
		assertEquals("-4.90", text(fragment, R.id.profit));
		assertEquals("10000.00", text(fragment, R.id.deposit));
		assertEquals("9995.10", text(fragment, R.id.balance));
		// For this history, the commission, swap and total lines are hidden on the positions tab.
		assertFalse(lineShown(fragment, R.id.commission_line));
		assertFalse(lineShown(fragment, R.id.swap_line));
		assertFalse(lineShown(fragment, R.id.total_line));
	}

	@Test
	public void ordersTabListsOrdersWithTheirCounts() {
		HistoryFragment fragment = openHistory(1);
		List<Object> rows = rows(fragment);
		// Five orders: four filled and one canceled. Under the stored sort, the canceled one is
		// the first row.
		assertEquals(5, rows.size());
		assertEquals(TradeOrder.ORDER_STATE_CANCELED, ((TradeOrder) rows.get(0)).state);
		assertEquals("5", text(fragment, R.id.total));
		assertEquals("4", text(fragment, R.id.filled));
		assertEquals("1", text(fragment, R.id.canceled));
		// The orders tab hides the profit line.
		assertFalse(lineShown(fragment, R.id.profit_line));
	}

	@Test
	public void dealsTabListsDealsWithTheirTotals() {
		HistoryFragment fragment = openHistory(2);
		List<Object> rows = rows(fragment);
		assertEquals(5, rows.size());
		// The balance deal is the last of the five rows.
		TradeDeal deposit = (TradeDeal) rows.get(4);
		assertEquals(TradeDeal.DEAL_BALANCE, deposit.action);
		// The deals tab shows the same profit, deposit and balance as the positions tab.
		assertEquals("-4.90", text(fragment, R.id.profit));
		assertEquals("10000.00", text(fragment, R.id.deposit));
		assertEquals("9995.10", text(fragment, R.id.balance));
		assertFalse(lineShown(fragment, R.id.total_line));
	}

	@Test
	public void periodMenuPicksASpanOrACustomRange() {
		HistoryFragment fragment = openHistory(0);
		Terminal terminal = Terminal.current();
		// Item 1 sets period 1, saved under History.Period, and both positions still fall inside
		// it.
		pickFromMenu(R.id.menu_periodicity, 1);
		assertEquals(1, terminal.tradeHistoryPeriod());
		assertEquals(1, Settings.getInt("History.Period", 0));
		assertEquals(2, rows(fragment).size());

		// Item 4 is the custom range and opens a date-range dialog fragment instead of applying at
		// once.
		pickFromMenu(R.id.menu_periodicity, 4);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
		assertTrue(dialog.getShowsDialog());
		View view = dialog.getView();
		((DatePicker) view.findViewById(R.id.date_from)).updateDate(2020, Calendar.JANUARY, 1);
		((DatePicker) view.findViewById(R.id.date_to)).updateDate(2020, Calendar.JANUARY, 31);
		view.findViewById(R.id.button_ok).performClick();
		idle();
		assertEquals(4, terminal.tradeHistoryPeriod());
		// The range runs from the first day's UTC midnight to the last second of the last day.
		// Dividing by 1000 and multiplying back drops the milliseconds, so an end of 23:59:59.999
		// still matches.
		assertEquals(utc(2020, Calendar.JANUARY, 1, 0, 0, 0), terminal.tradeHistoryPeriodStart() / 1000 * 1000);
		assertEquals(utc(2020, Calendar.JANUARY, 31, 23, 59, 59), terminal.tradeHistoryPeriodEnd() / 1000 * 1000);
		// No trade falls in January 2020, so the list is empty and the profit reads 0.00.
		assertEquals(0, rows(fragment).size());
		assertEquals("0.00", text(fragment, R.id.profit));

		// Item 0 sets period 0, and both positions return.
		pickFromMenu(R.id.menu_periodicity, 0);
		assertEquals(0, terminal.tradeHistoryPeriod());
		assertEquals(2, rows(fragment).size());
	}

	@Test
	public void symbolFilterShowsOneSymbol() {
		HistoryFragment fragment = openHistory(0);
		// Item 2 of the symbol menu is GBPUSD here, so only its position remains and the profit is
		// its own -3.40.
		pickFromMenu(R.id.menu_history_symbols, 2);
		List<Object> rows = rows(fragment);
		assertEquals(1, rows.size());
		assertEquals("GBPUSD", ((HistoryPosition) rows.get(0)).symbol);
		assertEquals("-3.40", text(fragment, R.id.profit));
		assertEquals("GBPUSD", ((TextView) activity.findViewById(R.id.actionbar_subtitle)).getText().toString());

		// Back on the screen from another tab, the list shows what its subtitle says.
		clickView(R.id.bottom_bar_quotes);
		clickView(R.id.bottom_bar_history);
		// After the tab switch, both the list and the subtitle are back to all symbols.
		assertEquals(2, rows(fragment).size());
		assertEquals(activity.getString(R.string.all_symbols), ((TextView) activity.findViewById(R.id.actionbar_subtitle)).getText().toString());

		// Choosing GBPUSD and then item 0 returns to all symbols.
		pickFromMenu(R.id.menu_history_symbols, 2);
		pickFromMenu(R.id.menu_history_symbols, 0);
		assertEquals(2, rows(fragment).size());
		assertEquals(activity.getString(R.string.all_symbols), ((TextView) activity.findViewById(R.id.actionbar_subtitle)).getText().toString());
	}

	@Test
	public void sortMenuOrdersTheRowsAndKeepsTheChoice() {
		HistoryFragment fragment = openHistory(0);
		Terminal terminal = Terminal.current();
		// the positions' sort items: time, ticket, symbol, type, volume, profit
		pickFromMenu(R.id.menu_history_sort, 2);
		// Item 2 (symbol) stores sort mode 5 for table 0, saved under History.Sort.Positions.
		assertEquals(5, terminal.tradeHistorySortMode(0));
		assertEquals(5, Settings.getInt("History.Sort.Positions", 0));
		// The direction is read back rather than assumed: with an ascending sort EURUSD comes
		// first, otherwise GBPUSD does.
		boolean ascending = terminal.tradeHistorySortDirection(0);
		assertEquals(ascending ? "EURUSD" : "GBPUSD", ((HistoryPosition) rows(fragment).get(0)).symbol);

		// the same item again turns the direction over
		pickFromMenu(R.id.menu_history_sort, 2);
		// The new direction is saved under History.Sort.Positions.Direction, and the first row
		// swaps to match.
		assertEquals(!ascending, terminal.tradeHistorySortDirection(0));
		assertEquals(!ascending, Settings.getBoolean("History.Sort.Positions.Direction", ascending));
		assertEquals(ascending ? "GBPUSD" : "EURUSD", ((HistoryPosition) rows(fragment).get(0)).symbol);

		// Item 0 (time) stores mode 2.
		pickFromMenu(R.id.menu_history_sort, 0);
		assertEquals(2, terminal.tradeHistorySortMode(0));
	}

	@Test
	public void tappedRowExpandsToItsDetails() {
		HistoryFragment fragment = openHistory(0);
		ListView list = list(fragment);
		// Position 2 is the first record row after the two headers.
		TradeRecordView row = (TradeRecordView) list.getAdapter().getView(2, null, list);
		list.performItemClick(row, 2, 0);
		assertTrue(row.isExpanded());

		// the details are drawn: commission and swap in the account currency's digits
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		// The row is measured and laid out at 480x400 by hand, because it is not attached to a
		// window. Without this, draw would produce no expanded content.
		row.layout(0, 0, 480, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
		row.draw(canvas);
		// The shadow canvas records each drawText call, so the drawn strings can be checked in
		// order.
		ShadowLegacyCanvas shadow = extract(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			texts.add(shadow.getDrawnTextEvent(i).text);
		int commission = texts.indexOf(activity.getString(R.string.commission));
		assertTrue(texts.toString(), commission >= 0);
		// The value drawn straight after the commission label is 0.00.
		assertEquals("0.00", texts.get(commission + 1));
		// The row's tag is its HistoryPosition, whose id is drawn with a leading #.
		assertTrue(texts.contains("#" + ((HistoryPosition) row.getTag()).id));

		// A second click on the same row collapses it.
		list.performItemClick(row, 2, 0);
		assertFalse(row.isExpanded());
	}

	//--- rules

	@Test
	public void customPeriodEndingBeforeItsStartIsRefused() {
		HistoryFragment fragment = openHistory(0);
		Terminal terminal = Terminal.current();
		// The period is kept to show later that neither the refused range nor Cancel changes it.
		int period = terminal.tradeHistoryPeriod();
		pickFromMenu(R.id.menu_periodicity, 4);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
		View view = dialog.getView();
		((DatePicker) view.findViewById(R.id.date_from)).updateDate(2024, Calendar.MARCH, 10);
		((DatePicker) view.findViewById(R.id.date_to)).updateDate(2024, Calendar.MARCH, 1);
		View ok = view.findViewById(R.id.button_ok);
		// An end of March 1 before a start of March 10 disables OK.
		assertFalse(ok.isEnabled());

		// performClick calls the listener even on a disabled view. This checks that the handler
		// itself refuses the range: the same dialog stays showing, and the period and rows are
		// unchanged.
		ok.performClick();
		idle();
		assertSame(dialog, activity.getFragmentManager().findFragmentByTag(""));
		assertTrue(dialog.getDialog().isShowing());
		assertEquals(period, terminal.tradeHistoryPeriod());
		assertEquals(2, rows(fragment).size());

		// one day for both ends is a valid range
		((DatePicker) view.findViewById(R.id.date_to)).updateDate(2024, Calendar.MARCH, 10);
		assertTrue(ok.isEnabled());
		// Cancel leaves the old period in place even when the range is valid.
		view.findViewById(R.id.button_cancel).performClick();
		idle();
		assertEquals(period, terminal.tradeHistoryPeriod());
	}

	private static long utc(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes every field, milliseconds included, so the result is the exact UTC
		// instant of the given second.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		return calendar.getTimeInMillis();
	}
}

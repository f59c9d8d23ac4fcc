/*
 * Tests the market watch on the quotes screen. Each row draws its symbol with bid and ask, quotes
 * move over time, the symbol popup switches between simple and extended rows, and the popup's
 * chart item opens that symbol's chart. The texts a row draws are captured by drawn from the base
 * class and compared with the adapter's SelectedRecord formatted through NumberFormatter, so the
 * expected values follow whatever prices the connection produced.
 */
package net.drarefen.transaction.quotes;

import android.view.View;
import android.widget.ListView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.ui.selected.SelectedExtView;
import net.drarefen.ui.selected.SelectedView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MarketWatchTest extends QuotesTestBase {

	@Test
	public void rowsShowEachSymbolWithBidAndAskOnceConnected() {
		startConnected();
		assertTrue(shown() instanceof SelectedFragment);
		ListView list = marketList();
		// Every symbol in the terminal's selected list has exactly one adapter item.
		assertEquals(selectedSymbols().size(), list.getAdapter().getCount());
		View row = list.getChildAt(positionOf(list, "EURUSD"));
		assertTrue(row instanceof SelectedView);
		List<String> texts = drawn(row);
		SelectedRecord quote = (SelectedRecord) list.getAdapter().getItem(positionOf(list, "EURUSD"));
		assertTrue(texts.toString(), texts.contains("EURUSD"));
		// EURUSD prices are formatted with 5 digits, the digits the info screen test also expects
		// for EURUSD.
		assertTrue(texts.toString(), texts.contains(NumberFormatter.formatPrice(quote.getBid(), 5)));
		assertTrue(texts.toString(), texts.contains(NumberFormatter.formatPrice(quote.getAsk(), 5)));
	}

	@Test
	public void quotesMoveAndTheRowTakesTheNewBidWithItsHighAndLow() {
		startConnected();
		ListView list = marketList();
		// Runs the main looper's queued and scheduled tasks for 3 seconds of clock time, so quote
		// updates arrive and the high moves above the low.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		SelectedRecord quote = (SelectedRecord) list.getAdapter().getItem(positionOf(list, "EURUSD"));
		assertTrue(quote.getHigh() > quote.getLow());
		assertTrue(drawn(list.getChildAt(positionOf(list, "EURUSD"))).contains(NumberFormatter.formatPrice(quote.getBid(), 5)));
	}

	@Test
	public void contextMenuSwitchesToExtendedRowsAndBack() {
		startConnected();
		openSymbolMenu("EURUSD");
		clickPopupItem(R.string.view_mode_extended);
		// The row mode is stored in Settings: 1 after choosing extended rows, and 0 after choosing
		// simple rows below.
		assertEquals(1, Settings.getViewMode());
		ListView list = marketList();
		View row = list.getChildAt(positionOf(list, "EURUSD"));
		assertTrue(row instanceof SelectedExtView);
		List<String> texts = drawn(row);
		assertTrue(texts.toString(), texts.contains("EURUSD"));
		// The extended row draws the spread label followed by 15, the spread the info screen also
		// lists for EURUSD.
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.spread) + " 15"));
		SelectedRecord quote = (SelectedRecord) list.getAdapter().getItem(positionOf(list, "EURUSD"));
		// High and low are drawn as label, colon and the price at 5 digits.
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.high) + ": " + NumberFormatter.formatPrice(quote.getHigh(), 5)));
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.low) + ": " + NumberFormatter.formatPrice(quote.getLow(), 5)));

		openSymbolMenu("EURUSD");
		clickPopupItem(R.string.view_mode_simple);
		assertEquals(0, Settings.getViewMode());
		// After switching back, the first row is a simple SelectedView again.
		assertTrue(marketList().getChildAt(0) instanceof SelectedView);
	}

	@Test
	public void contextMenuOffersTheSymbolsActionsAndOpensItsChart() {
		startConnected();
		openSymbolMenu("GBPUSD");
		// The popup has a title row carrying the symbol's name.
		assertNotNull(popupItem("GBPUSD"));
		// Each action row must be present, since a missing one makes popupItem return null and
		// isEnabled throw, and it must be enabled.
		for (int title : new int[] {R.string.new_order, R.string.chart, R.string.info, R.string.menu_books, R.string.stats})
			assertTrue(activity.getString(title), popupItem(activity.getString(title)).isEnabled());
		clickPopupItem(R.string.chart);
		assertTrue(shown() instanceof ChartsFragment);
		Terminal terminal = Terminal.current();
		// The terminal's selected chart now shows GBPUSD.
		assertEquals("GBPUSD", terminal.historyChartSymbol(terminal.historySelectedChart()));
	}
}

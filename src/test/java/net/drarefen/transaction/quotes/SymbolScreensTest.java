/*
 * Tests the screens opened from a symbol's market watch popup: the order book with its one-click
 * disclaimer, the specification, the market statistics and the new order screen's tick chart. Info
 * and statistics lay their data out as rows of the table with id info; tableRows reads it into an
 * ordered map from title to value, and directionMark finds a row's arrow tint. Values are compared
 * with the terminal's current quote or with the demo symbol's fixed specification, and the tests
 * wait wherever data arrives after the screen is shown.
 */
package net.drarefen.transaction.quotes;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.ui.books.BooksFragment;
import net.drarefen.transaction.ui.symbols.MarketStatsFragment;
import net.drarefen.transaction.ui.symbols.SymbolInfoFragment;
import net.drarefen.transaction.ui.trade.OneClickDisclaimerDialog;
import net.drarefen.transaction.ui.widgets.TickChartView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SymbolScreensTest extends QuotesTestBase {

	/** The rows of the screen's table: title -> value ("" for a section title). */
	private Map<String, String> tableRows() {
		ViewGroup table = activity.findViewById(R.id.info);
		Map<String, String> rows = new LinkedHashMap<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			// Rows that are not visible are skipped, so the map holds only what is on screen.
			if (row.getVisibility() != View.VISIBLE)
				continue;
			TextView value = row.findViewById(R.id.value);
			// A row with no visible value maps to an empty string, which is how section titles
			// appear; a repeated title overwrites the earlier value but keeps the first position.
			rows.put(((TextView) row.findViewById(R.id.title)).getText().toString(),
					value == null || value.getVisibility() != View.VISIBLE ? "" : value.getText().toString());
		}
		return rows;
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
	}

	@Test
	public void bookBuyWithoutOneClickAsksForTheDisclaimerAndCancelLeavesTheBookAlone() {
		startConnected();
		openSymbolMenu("EURUSD");
		clickPopupItem(R.string.menu_books);
		waitFor("book", () -> shown() instanceof BooksFragment);
		// Buy on the book while one-click trading is off must show the disclaimer dialog before
		// anything else happens.
		shown().getView().findViewById(R.id.buy).performClick();
		// added finds the dialog fragment by class; the dialog appears after the click, so it is
		// awaited.
		waitFor("disclaimer", () -> added(activity, OneClickDisclaimerDialog.class) != null);
		added(activity, OneClickDisclaimerDialog.class).getView().findViewById(R.id.button_cancel).performClick();
		idle();
		assertTrue(shown() instanceof BooksFragment);
		// Only the book's view is left in the content container after Cancel.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void infoShowsTheSymbolsSpecification() {
		startConnected();
		openSymbolMenu("EURUSD");
		clickPopupItem(R.string.info);
		assertTrue(shown() instanceof SymbolInfoFragment);
		// The progress view is gone once the specification has loaded, and the table is read only
		// after that.
		waitFor("specification", () -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals("EURUSD", title());
		assertEquals("Euro vs US Dollar", ((TextView) activity.findViewById(R.id.actionbar_subtitle)).getText().toString());
		Map<String, String> rows = tableRows();
		assertEquals("5", rows.get(activity.getString(R.string.digits)));
		assertEquals("EUR", rows.get(activity.getString(R.string.currency_margin)));
		assertEquals("USD", rows.get(activity.getString(R.string.currency_profit)));
		assertEquals("0.01", rows.get(activity.getString(R.string.volume_min)));
		assertEquals("100", rows.get(activity.getString(R.string.volume_max)));
		assertEquals("15", rows.get(activity.getString(R.string.spread)));
		assertEquals("10", rows.get(activity.getString(R.string.stops_levels)));
		// For swap long only the presence of the row is checked, not its value.
		assertTrue(rows.containsKey(activity.getString(R.string.swap_long)));
		// Trading sessions are listed by weekday; Monday runs over the whole day.
		assertEquals("00:00-24:00", rows.get(activity.getString(R.string.monday)));
	}

	@Test
	public void statsShowTheSymbolsPrices() {
		startConnected();
		openSymbolMenu("EURUSD");
		clickPopupItem(R.string.stats);
		assertTrue(shown() instanceof MarketStatsFragment);
		assertEquals("EURUSD", title());
		// The bid row appears only after the statistics have loaded, so it is awaited.
		waitFor("prices", () -> tableRows().containsKey(activity.getString(R.string.price_bid)));
		Map<String, String> rows = tableRows();
		SelectedRecord quote = Terminal.current().selectedGet("EURUSD");
		assertEquals(NumberFormatter.formatPrice(quote.getBid(), 5), rows.get(activity.getString(R.string.price_bid)));
		assertEquals(NumberFormatter.formatPrice(quote.getAsk(), 5), rows.get(activity.getString(R.string.price_ask)));

		// the bid and ask rows are marked with the way the last quote step went
		nextTick("EURUSD");
		// The expected tint is rebuilt from the bid's current direction on each poll, so a later
		// tick that flips the direction is followed. Both rows must match that single colour, and
		// PorterDuffColorFilter compares equal when colour and mode match.
		waitFor("direction marks", () -> {
			boolean up = Terminal.current().selectedGet("EURUSD").getDirectionBid() == SelectedRecord.DIRECTION_UP;
			ColorFilter mark = new PorterDuffColorFilter(activity.getColor(up ? R.color.value_growth : R.color.value_falling), PorterDuff.Mode.SRC_ATOP);
			return mark.equals(directionMark(R.string.price_bid)) && mark.equals(directionMark(R.string.price_ask));
		});
	}

	/** The colour of the direction mark of the table's row of that title. */
	private ColorFilter directionMark(int title) {
		ViewGroup table = activity.findViewById(R.id.info);
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			// Returns the tint of the first row with that title, hidden rows included; null means
			// no row has that title.
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(activity.getString(title)))
				return ((ImageView) row.findViewById(R.id.direction)).getDrawable().getColorFilter();
		}
		return null;
	}

	@Test
	public void newOrderScreenChartsTheSymbolsTicks() {
		startConnected();
		openSymbolMenu("EURUSD");
		clickPopupItem(R.string.new_order);
		TickChartView chart = activity.findViewById(R.id.tick_chart);
		// The chart's price labels are captured as drawn text and must include the current bid and
		// ask at 5 digits.
		List<String> labels = drawn(chart);
		SelectedRecord quote = Terminal.current().selectedGet("EURUSD");
		assertTrue(labels.toString(), labels.contains(NumberFormatter.formatPrice(quote.getBid(), 5)));
		assertTrue(labels.toString(), labels.contains(NumberFormatter.formatPrice(quote.getAsk(), 5)));
	}
}

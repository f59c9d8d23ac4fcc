/*
 * Runs the history and the journal on a large-screen configuration, where they sit in a bottom
 * pane opened from a bottom tab bar instead of on the phone's history screen. There the history is
 * a table: a header row placed above the list, one row view per record with a text cell for each
 * column, and a totals row after the records. openBottomTab must run first in every test, because
 * it sets the activity field and returns the bottom pane's fragment view that the helpers search.
 */
package net.drarefen.transaction.history;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.journal.JournalFragment;
import net.drarefen.transaction.ui.trade.widgets.TradeDetailsPopup;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * History and journal on a tablet (the bottom pane): tables with column headers, a totals row,
 * details in a popup, and the journal as a table of lines.
 */
@Config(qualifiers = "w1024dp-h768dp")
public class WideScreenTest extends AppTestBase {

	/**
	 * Set by openBottomTab and read by the tests for strings and popups.
	 */
	private MainActivity activity;

	/** Connected, with the history made, the bottom tab bar's tab tapped (1 positions, 2 orders, 3 deals, 4 journal). */
	private View openBottomTab(int tab) {
		activity = startApp();
		connectDemo();
		HistoryTrades.make();
		((ViewGroup) activity.findViewById(R.id.bottom_tabbar)).getChildAt(tab).performClick();
		idle();
		// The view the helpers search belongs to whichever fragment the tab put into the bottom
		// pane.
		return activity.getFragmentManager().findFragmentById(R.id.content_bottom).getView();
	}

	private static String cell(View row, int column) {
		// A row is a view group whose children are text cells, so column is a child index.
		return ((TextView) ((ViewGroup) row).getChildAt(column)).getText().toString();
	}

	private static TradeTableRowView header(View history) {
		// The column header row is the only child of its placer view, not a list header.
		return (TradeTableRowView) ((ViewGroup) history.findViewById(R.id.header_placer)).getChildAt(0);
	}

	private static void touch(View view, float x, int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at x with a fixed y of 5, its down time and event time both set
		// to now. It is recycled after dispatch and must not be kept.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 5, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void positionsTableEndsWithTheTotalsRow() {
		View history = openBottomTab(1);
		assertTrue(cell(header(history), 4).startsWith(activity.getString(R.string.symbol)));
		ListView list = (ListView) history.findViewById(R.id.history);
		// Two position rows plus the totals row give a count of 3.
		assertEquals(3, list.getCount());
		View gbpusd = row(list, 0);
		// Row order depends on the current sort, so the GBPUSD row is taken from whichever of the
		// first two rows holds it.
		if (!cell(gbpusd, 4).equals("GBPUSD"))
			gbpusd = row(list, 1);
		assertEquals("GBPUSD", cell(gbpusd, 4));
		assertEquals("sell", cell(gbpusd, 2));
		// Cell 12 holds the sell's profit, -3.40; the totals row's -4.90 adds the EURUSD loss of
		// -1.50.
		assertEquals("-3.40", cell(gbpusd, 12));
		assertEquals("0.00", cell(gbpusd, 10));
		View totals = row(list, 2);
		assertEquals("0.00", ((TextView) totals.findViewById(R.id.commission)).getText().toString());
		assertEquals("0.00", ((TextView) totals.findViewById(R.id.swap)).getText().toString());
		assertEquals("-4.90", ((TextView) totals.findViewById(R.id.total_profit)).getText().toString());
		assertEquals(View.VISIBLE, totals.findViewById(R.id.commission).getVisibility());
	}

	@Test
	public void columnHeaderSortsTheTable() {
		View history = openBottomTab(1);
		Terminal terminal = Terminal.current();
		ListView list = (ListView) history.findViewById(R.id.history);
		// Taps the symbol column twice. Each tap keeps sort mode 5 and the second turns the
		// direction over; the checks use the direction read after each tap, so they hold whichever
		// direction comes first.
		for (int i = 0; i < 2; i++) {
			TradeTableRowView header = header(history);
			// One pixel inside the left edge of cell 4 lands on that column.
			float x = header.getChildAt(4).getLeft() + 1;
			touch(header, x, MotionEvent.ACTION_DOWN);
			touch(header, x, MotionEvent.ACTION_UP);
			idle();
			assertEquals(5, terminal.tradeHistorySortMode(0));
			assertEquals(5, Settings.getInt("History.Sort.Positions", 0));
			boolean ascending = terminal.tradeHistorySortDirection(0);
			// The default is the opposite of the expected value, so the check fails unless the
			// direction was stored.
			assertEquals(ascending, Settings.getBoolean("History.Sort.Positions.Direction", !ascending));
			assertEquals(ascending ? "EURUSD" : "GBPUSD", cell(row(list, 0), 4));
			// The header cell shows the column name followed by a mark that differs between
			// ascending and descending.
			assertEquals(activity.getString(R.string.symbol) + (ascending ? " \u25B2" : " \u25BC"), cell(header(history), 4));
		}
	}

	@Test
	public void tappedRowOpensItsDetailsPopup() {
		View history = openBottomTab(3);
		ListView list = (ListView) history.findViewById(R.id.history);
		// The first laid-out child is clicked and its cells are then compared with the popup, so
		// the details must belong to that same deal.
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		idle();
		PopupWindow popup = latestPopup();
		assertTrue(popup instanceof TradeDetailsPopup);
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		assertEquals(cell(row, 3), ((TextView) content.findViewById(R.id.symbol)).getText().toString());
		// Some view in the popup must show the text of the row's cell 1.
		assertTrue(withText(content, cell(row, 1)) != null);
	}

	@Test
	public void journalListsTheDaysLinesNewestFirst() {
		// The lines are added before the app starts, the second one after the first.
		Journal.add("Test", "first line");
		Journal.add("Test", "last line");
		View journal = openBottomTab(4);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_bottom) instanceof JournalFragment);
		ListView lines = (ListView) journal.findViewById(R.id.log_view);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < lines.getCount(); i++) {
			View line = lines.getAdapter().getView(i, null, lines);
			// Each line is read as its category and its text joined by a colon.
			texts.add(((TextView) line.findViewById(R.id.category)).getText() + ":" + ((TextView) line.findViewById(R.id.text)).getText());
		}
		assertTrue(texts.toString(), texts.indexOf("Test: last line") >= 0);
		// Newest first means the later line sits at a lower index.
		assertTrue(texts.indexOf("Test: last line") < texts.indexOf("Test: first line"));
	}

	/** The row at position as the list binds it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

}

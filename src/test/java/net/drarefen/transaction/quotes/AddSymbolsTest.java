/*
 * Tests adding symbols to the watch list from the symbol folders screen, from its filter box and
 * from a system search intent. openAddScreenWithout first removes the symbol from the terminal's
 * selected list so that adding it can be seen, then opens the folders screen and waits for groups
 * to appear. groupOf and clickGroup address folders by path and by flat list position, clickChild
 * taps a symbol inside a folder, and marketRow goes back to the quotes screen to find where the
 * symbol landed. Each addition is confirmed against the terminal through selectedSymbols.
 */
package net.drarefen.transaction.quotes;

import android.app.SearchManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.SymbolGroup;
import net.drarefen.transaction.types.SymbolRecord;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.symbols.SymbolGroupAdapter;
import net.drarefen.transaction.ui.symbols.SymbolsFoldersFragment;
import net.drarefen.transaction.ui.symbols.SymbolsFragment;
import net.drarefen.ui.Publisher;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AddSymbolsTest extends QuotesTestBase {

	/** Connects, takes symbol off the watch list (so that it can be added) and opens the add screen. */
	private ExpandableListView openAddScreenWithout(String symbol) {
		startConnected();
		if (selectedSymbols().contains(symbol))
			Terminal.current().selectedDelete(new long[] {Terminal.current().selectedGet(symbol).id});
		clickView(R.id.menu_symbols);
		assertTrue(shown() instanceof SymbolsFoldersFragment);
		ExpandableListView list = activity.findViewById(R.id.symbols_list);
		// The folder groups are filled after the fragment appears, so the adapter is polled until
		// it has at least one group.
		waitFor("folders", () -> adapter(list).getGroupCount() > 0);
		return list;
	}

	private static SymbolGroupAdapter adapter(ExpandableListView list) {
		return (SymbolGroupAdapter) list.getExpandableListAdapter();
	}

	/**
	 * Matches the whole path string, such as Metals or Forex\Majors, and returns the first
	 * matching group index or -1.
	 */
	private static int groupOf(ExpandableListView list, String path) {
		for (int i = 0; i < adapter(list).getGroupCount(); i++)
			if (path.equals(adapter(list).getGroupItem(i).path))
				return i;
		return -1;
	}

	private static void clickGroup(ExpandableListView list, int group) {
		// The packed group position is turned into the flat list position that performItemClick
		// takes; the group index goes in as the id, and no view is passed.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		idle();
	}

	/** Back on the quotes screen, the market watch row of symbol (its position, -1 when absent). */
	private int marketRow(String symbol) {
		// Leaves the add screen with Back, then checks that the quotes screen is shown before
		// looking for the row.
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof SelectedFragment);
		// positionOf searches the adapter's items, so the result does not depend on which rows are
		// drawn.
		return positionOf(marketList(), symbol);
	}

	@Test
	public void tappingASymbolOfAFolderAddsItToTheWatchList() {
		ExpandableListView list = openAddScreenWithout("XAUUSD");
		int metals = groupOf(list, "Metals");
		assertTrue(groupOf(list, "Forex\\Majors") >= 0);
		clickGroup(list, metals);
		SymbolGroup group = adapter(list).getGroupItem(metals);
		// Metals holds exactly one record here, XAUUSD.
		assertEquals(1, group.records.size());
		assertEquals("XAUUSD", group.records.get(0).symbol);
		clickChild(list, metals, 0);
		// Tapping the child removes its record from the folder's group, which leaves the group
		// empty.
		assertTrue(group.records.isEmpty());
		assertTrue(selectedSymbols().contains("XAUUSD"));
		int row = marketRow("XAUUSD");
		// The new symbol is appended at the end: with 6 symbols after the add, its row is 5.
		assertEquals(selectedSymbols().size() - 1, row);
		// The row draws the terminal's bid for XAUUSD formatted with 2 digits.
		assertTrue(drawn(marketList().getChildAt(row)).contains(NumberFormatter.formatPrice(Terminal.current().selectedGet("XAUUSD").getBid(), 2)));
	}

	@Test
	public void searchShowsMatchesByDescriptionAndAddsTheTappedOne() {
		ExpandableListView list = openAddScreenWithout("XAUUSD");
		((SearchView) activity.findViewById(R.id.filter)).setQuery("gold", false);
		// The query gold matches the symbol's description rather than its name, so only the Metals
		// group is left.
		waitFor("search result", () -> adapter(list).getGroupCount() == 1 && "Metals".equals(adapter(list).getGroupItem(0).path));
		SymbolRecord record = adapter(list).getGroupItem(0).records.get(0);
		assertEquals("XAUUSD", record.symbol);
		// The child view is built straight from the adapter, so its description can be read
		// whether or not the row is laid out.
		View row = adapter(list).getChildView(0, 0, true, null, list);
		Spanned description = (Spanned) ((TextView) row.findViewById(R.id.symbol_description)).getText();
		// The first foreground colour span marks the matched text; for the query gold it covers
		// Gold in the description.
		ForegroundColorSpan span = description.getSpans(0, description.length(), ForegroundColorSpan.class)[0];
		assertEquals("Gold", description.subSequence(description.getSpanStart(span), description.getSpanEnd(span)).toString());
		clickChild(list, 0, 0);
		assertTrue(selectedSymbols().contains("XAUUSD"));
		assertTrue(marketRow("XAUUSD") >= 0);
	}

	/** A symbol already in the list is found by the search too; tapping it leaves the list as it was. */
	@Test
	public void addingASymbolAlreadyInTheListLeavesTheListUnchanged() {
		ExpandableListView list = openAddScreenWithout("XAUUSD");
		// The list as it was before the tap; the checks below show that order, count and EURUSD's
		// position all stay the same.
		List<String> before = selectedSymbols();
		assertTrue(before.contains("EURUSD"));
		((SearchView) activity.findViewById(R.id.filter)).setQuery("EURUSD", false);
		waitFor("search result", () -> adapter(list).getGroupCount() == 1);
		SymbolGroup group = adapter(list).getGroupItem(0);
		assertEquals("EURUSD", group.records.get(0).symbol);
		clickChild(list, 0, 0);
		assertTrue(group.records.isEmpty());
		assertEquals(before, selectedSymbols());
		// EURUSD must still occur once, so no second entry was added.
		assertEquals(1, Collections.frequency(selectedSymbols(), "EURUSD"));
		assertEquals(before.indexOf("EURUSD"), marketRow("EURUSD"));
		assertEquals(before.size(), marketList().getAdapter().getCount());
	}

	@Test
	public void systemSearchListsMatchesAddsTheTappedOneAndWarnsWhenTheListIsFull() {
		openAddScreenWithout("BTCUSD");
		Intent search = new Intent(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, "bitcoin");
		// Delivers the ACTION_SEARCH intent to the running activity as a new intent, which leads
		// to the search result screen.
		controller.newIntent(search);
		idle();
		assertTrue(shown() instanceof SymbolsFragment);
		ListView list = activity.findViewById(R.id.symbols_list);
		// The adapter can still be null when the screen first shows, so the wait checks for null
		// before counting.
		waitFor("search result", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("BTCUSD", list.getAdapter().getItem(0).toString());

		// Publishes message 1006 with zero arguments; the test expects the marketwatch_full text
		// as the last toast afterwards.
		Publisher.pumpMessage(1006, 0, 0, null);
		idle();
		assertEquals(activity.getString(R.string.marketwatch_full), lastToast());

		clickRow(list, 0);
		assertTrue(selectedSymbols().contains("BTCUSD"));
		// Leaving the screen can happen after the click's idle returns, so it is awaited.
		waitFor("screen left", () -> !(shown() instanceof SymbolsFragment));
	}
}

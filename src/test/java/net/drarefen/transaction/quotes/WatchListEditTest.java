/*
 * Exercises the watch-list editor of the quotes section: openEditor connects, opens the editor
 * page and waits for its rows, rows reads the adapter's symbol order, and drag feeds a
 * down-move-up gesture to the list. Each test compares that order with selectedSymbols() from the
 * base class, so the editor's rows and the stored watch list must agree after every edit. The drag
 * test also checks that the market list follows the new order after leaving the editor.
 */
package net.drarefen.transaction.quotes;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.selected.SelectedEditFragment;
import net.drarefen.transaction.ui.selected.SelectedFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WatchListEditTest extends QuotesTestBase {

	private ListView openEditor() {
		startConnected();
		clickView(R.id.menu_about);
		assertTrue(shown() instanceof SelectedEditFragment);
		ListView list = activity.findViewById(R.id.symbols);
		// Rows appear on a later layout pass, so this wait keeps drag from calling getChildAt on a
		// list with no children.
		waitFor("edit rows", () -> list.getChildCount() > 0);
		return list;
	}

	private static List<String> rows(ListView list) {
		List<String> symbols = new ArrayList<>();
		// Reads the adapter rather than the child views, so rows scrolled off screen are counted
		// too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			symbols.add(String.valueOf(list.getAdapter().getItem(i)));
		return symbols;
	}

	/** Drags the handle of row from onto row to. */
	private static void drag(ListView list, int from, int to) {
		// getChildAt counts on-screen rows, so from and to equal adapter positions only while the
		// list shows its first row at the top.
		View mark = list.getChildAt(from).findViewById(R.id.drag_mark);
		Rect rect = new Rect();
		mark.getDrawingRect(rect);
		// Converts the handle's rectangle into list coordinates, the frame in which the list reads
		// the touch events below.
		list.offsetDescendantRectToMyCoords(mark, rect);
		View target = list.getChildAt(to);
		float x = rect.centerX();
		float y = target.getTop() + target.getHeight() / 2f;
		// The gesture starts at the handle's centre and ends at the target row's mid-height with
		// the same x; event times of 0, 10 and 20 ms keep the events in order.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, rect.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void draggingARowMovesTheSymbolInTheWatchList() {
		ListView list = openEditor();
		List<String> expected = rows(list);
		assertEquals(selectedSymbols(), expected);
		// Moving the first symbol to index 2 turns [A, B, C, D] into [B, C, A, D]: removing A
		// shifts B and C up, then A is inserted after them.
		expected.add(2, expected.remove(0));
		drag(list, 0, 2);
		assertEquals(expected, rows(list));
		assertEquals(expected, selectedSymbols());

		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof SelectedFragment);
		ListView market = marketList();
		// Index 2 is where the dragged symbol now sits, so the market list must show the new order
		// after leaving the editor.
		assertEquals(2, positionOf(market, expected.get(2)));
	}

	@Test
	public void checkedRowsAreDeletedFromTheWatchList() {
		ListView list = openEditor();
		String symbol = rows(list).get(1);
		// Delete mode is entered first so that clicking row 1 checks it; closing the action mode
		// then applies the deletion.
		clickView(R.id.menu_action_delete);
		clickRow(list, 1);
		clickView(R.id.action_mode_close);
		assertFalse(rows(list).contains(symbol));
		assertFalse(selectedSymbols().contains(symbol));
		assertEquals(selectedSymbols(), rows(list));
	}
}

/*
 * Works the chart screen's window popup on a phone and checks each step in two places: the
 * ChartsMdiGroup's ChartView children and the terminal's history chart list, whose orders must
 * match. openCharts must run first, because it sets the activity and group fields that every other
 * helper reads. twoWindows then brings the screen to exactly two windows. The popup list is
 * addressed by fixed positions: row 1 adds a window, rows 2 and 3 are the two chart rows, and rows
 * 4 and 5 pick layouts 0 and 1.
 */
package net.drarefen.transaction.charts;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartView;
import net.drarefen.transaction.ui.charts.ChartsMdiGroup;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The window layout popup of the chart screen on a phone: add, reorder, remove, arrange. */
public class ChartLayoutsTest extends AppTestBase {

	/**
	 * Set by openCharts and read through the whole test.
	 */
	private MainActivity activity;
	/**
	 * Holds one ChartView child per open window, in display order; shownIds relies on each child
	 * being a ChartView.
	 */
	private ChartsMdiGroup group;

	/**
	 * Starts the app, connects the demo account, switches to the chart tab through the bottom bar
	 * and keeps the chart container for later lookups.
	 */
	private void openCharts() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_chart);
		group = (ChartsMdiGroup) activity.findViewById(R.id.chart_container);
	}

	/** Opens the popup from the action bar's Window button and returns its list. */
	private ListView openPopup() {
		clickView(R.id.chart_windows);
		PopupWindow popup = latestPopup();
		// Asserting that the popup is showing checks that the click really opened it before its
		// list is used.
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.layouts);
	}

	private static void click(ListView list, int position) {
		// Goes through the list's own item-click path, so the adapter's click handling runs as it
		// does for a tap. The row view comes from the laid-out children, so the position must be
		// on screen.
		list.performItemClick(list.getChildAt(position), position, 0);
		// Lets the effects of the click settle before the caller asserts on the group or the
		// terminal.
		idle();
	}

	/** Two windows, adding the second through the popup when there is one. */
	private void twoWindows() {
		// Row 1 is the add row. It is clicked only when fewer than two windows are open, so the
		// helper works whether the app restored one window or two.
		if (group.getChildCount() < 2)
			click(openPopup(), 1);
		assertEquals(2, group.getChildCount());
	}

	private int[] shownIds() {
		// Reads each child's chart id in child order, so the array compares directly with
		// Terminal.historyChartsList().
		int[] ids = new int[group.getChildCount()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((ChartView) group.getChildAt(i)).getChartId();
		return ids;
	}

	private static void drag(ListView list, int from, int to) {
		View row = list.getChildAt(from);
		View mark = row.findViewById(R.id.drag_icon);
		// Grabs the row by its drag icon: x is the icon's centre in list coordinates (the row's
		// left plus the icon's left inside the row), and y is the row's vertical centre.
		float x = row.getLeft() + mark.getLeft() + mark.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		// One event is reused for down, move and up; only its action and location change, and it
		// is recycled at the end.
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0);
		list.dispatchTouchEvent(event);
		View target = list.getChildAt(to);
		event.setAction(MotionEvent.ACTION_MOVE);
		// The move jumps straight to the target row's centre in one step, with no moves in
		// between.
		event.setLocation(x, target.getTop() + target.getHeight() / 2f);
		list.dispatchTouchEvent(event);
		event.setAction(MotionEvent.ACTION_UP);
		list.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/**
	 * Two windows is the limit on a phone: once it is reached, the add row is disabled, and
	 * clicking it changes neither the group nor the terminal's list.
	 */
	@Test
	public void newWindowIsAddedUpToTwoOnAPhone() {
		openCharts();
		twoWindows();
		// After the add, the shown windows match the terminal's chart list in order.
		assertArrayEquals(Terminal.current().historyChartsList(), shownIds());

		ListView list = openPopup();
		assertFalse(list.getChildAt(1).isEnabled());
		click(list, 1);
		assertEquals(2, group.getChildCount());
		assertEquals(2, Terminal.current().historyChartsList().length);
	}

	@Test
	public void windowsAreReorderedByDragAndRemovedButNeverAll() {
		openCharts();
		twoWindows();
		int[] before = shownIds();

		ListView list = openPopup();
		// Dragging chart row 2 onto row 3 swaps the two windows, both in the terminal's list and
		// in the group.
		drag(list, 2, 3);
		assertArrayEquals(new int[]{before[1], before[0]}, Terminal.current().historyChartsList());
		assertArrayEquals(new int[]{before[1], before[0]}, shownIds());

		// The remove button sits in the popup's root view, outside the list.
		View remove = list.getRootView().findViewById(R.id.button_remove);
		click(list, 2);
		click(list, 3);
		// Marking both chart rows would remove every window, so the button stays disabled.
		// Unmarking row 3 leaves one row marked and enables it.
		assertFalse(remove.isEnabled());
		click(list, 3);
		assertTrue(remove.isEnabled());
		// A redraw keeps the marked row marked.
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		idle();
		assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.delete_checkbox)).isChecked());
		assertTrue(remove.isEnabled());
		// After the drag, row 2 holds before[1], so removing it leaves only before[0].
		remove.performClick();
		idle();
		assertArrayEquals(new int[]{before[0]}, Terminal.current().historyChartsList());
		assertArrayEquals(new int[]{before[0]}, shownIds());
	}

	/**
	 * A fast drag from row 3 up past row 2 onto row 1 (the add row) still only swaps the two
	 * charts.
	 */
	@Test
	public void aQuickDragPastTheChartRowsKeepsTheRowsInTheChartsOrder() {
		openCharts();
		twoWindows();
		int[] before = shownIds();
		ListView list = openPopup();
		// The row's item is kept so the test can check that the list's data follows the new chart
		// order, not only the row views.
		Object second = list.getItemAtPosition(3);
		drag(list, 3, 1);
		assertArrayEquals(new int[]{before[1], before[0]}, shownIds());
		// The item that was in row 3 now sits in row 2, matching the swapped windows.
		assertSame(second, list.getItemAtPosition(2));
	}

	@Test
	public void layoutRowsArrangeTheWindowsAndAreKept() {
		openCharts();
		twoWindows();
		// Row 5 picks layout 1, saved under Chart.MDI.Layout. The windows share a top, and the
		// second starts at or right of the first's right edge, so they sit side by side.
		click(openPopup(), 5);
		assertEquals(1, Settings.getInt("Chart.MDI.Layout", -1));
		View first = group.getChildAt(0), second = group.getChildAt(1);
		assertEquals(first.getTop(), second.getTop());
		assertTrue(second.getLeft() >= first.getRight());

		// Row 4 picks layout 0. The windows share a left edge, and the second starts at or below
		// the first's bottom, so they stack.
		click(openPopup(), 4);
		assertEquals(0, Settings.getInt("Chart.MDI.Layout", -1));
		first = group.getChildAt(0);
		second = group.getChildAt(1);
		assertEquals(first.getLeft(), second.getLeft());
		assertTrue(second.getTop() >= first.getBottom());
	}
}

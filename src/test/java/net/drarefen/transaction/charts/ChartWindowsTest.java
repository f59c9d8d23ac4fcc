/*
 * Checks the expandable list of a chart's windows and their indicators against
 * Terminal.historyChartWindows, and the screens that its rows and buttons open. Tests that need an
 * indicator first start the app and add it through the terminal. They then destroy that activity
 * through controller, and openWindows starts the app afresh, so the list is built from the changed
 * state. Groups are windows and children are indicators, and packed group and child positions are
 * turned into flat list positions before rows are clicked.
 */
package net.drarefen.transaction.charts;

import android.widget.ExpandableListView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ChartWindowInfo;
import net.drarefen.transaction.types.IndicatorDescription;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartWindowsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorParamsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorsFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The list of a chart's windows and their indicators, opened from the chart's action bar. */
public class ChartWindowsTest extends AppTestBase {

	private MainActivity activity;

	/** Puts the indicator on the selected chart as its inputs screen does (create, then add). */
	private static void addIndicator(String name) {
		// historyIndicatorCreate runs for every description whose name matches, and none runs if
		// the name is absent; historyIndicatorAdd must then return non-zero for the test to go on.
		Terminal t = Terminal.current();
		List<IndicatorDescription> all = new ArrayList<>();
		t.historyIndicatorsGet(all);
		for (IndicatorDescription d : all)
			if (d.name.equals(name))
				t.historyIndicatorCreate(selectedChart(), d.type, null);
		assertTrue(t.historyIndicatorAdd(selectedChart(), false) != 0);
	}

	private ExpandableListView openWindows() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_chart);
		clickView(R.id.menu_indicators);
		// The indicators button must open ChartWindowsFragment for the selected chart, whose id is
		// passed in the chart argument.
		assertTrue(shown() instanceof ChartWindowsFragment);
		assertEquals(selectedChart(), shown().getArguments().getInt("chart"));
		return (ExpandableListView) activity.findViewById(R.id.params_list);
	}

	private List<ChartWindowInfo> windows() {
		// Fills a fresh list on each call, so the result reflects the terminal at that moment.
		List<ChartWindowInfo> windows = new ArrayList<>();
		Terminal.current().historyChartWindows(selectedChart(), windows);
		return windows;
	}

	@Test
	public void listShowsEachWindowWithItsIndicatorsAndOpensTheirInputs() {
		startApp();
		connectDemo();
		addIndicator("Relative Strength Index");
		// The first activity is torn down before openWindows starts a new one, so the list reads
		// the terminal after the indicator was added.
		controller.pause().stop().destroy();
		ExpandableListView list = openWindows();
		List<ChartWindowInfo> windows = windows();
		// There is one group per window. The last window holds the new indicator as child 0, and
		// its header reads Window plus its index, for example Window 1 when there are two windows.
		assertEquals(windows.size(), list.getExpandableListAdapter().getGroupCount());
		int last = windows.size() - 1;
		assertEquals("Chart", text(list.getChildAt(0), R.id.window_name));
		// The packed child position is converted to a flat index so that getChildAt can reach the
		// row; this needs the row to be laid out at that index.
		long position = ExpandableListView.getPackedPositionForChild(last, 0);
		int flat = list.getFlatListPosition(position);
		assertEquals("Relative Strength Index", text(list.getChildAt(flat), R.id.name));
		assertEquals("Window " + last, text(list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(last))), R.id.window_name));

		// Clicking the indicator opens IndicatorParamsFragment with the indicator's name, its
		// window index and its index within that window.
		list.performItemClick(list.getChildAt(flat), flat, list.getItemIdAtPosition(flat));
		idle();
		assertTrue(shown() instanceof IndicatorParamsFragment);
		assertEquals("Relative Strength Index", shown().getArguments().getString("name"));
		assertEquals(last, shown().getArguments().getInt("window"));
		assertEquals(0, shown().getArguments().getInt("indicator"));
	}

	@Test
	public void addButtonOfAWindowOpensTheIndicatorList() {
		ExpandableListView list = openWindows();
		// The add button in the first group header opens IndicatorsFragment for window 0.
		list.getChildAt(0).findViewById(R.id.add_indicator).performClick();
		idle();
		assertTrue(shown() instanceof IndicatorsFragment);
		assertEquals(0, shown().getArguments().getInt("window"));
	}

	@Test
	public void indicatorsSelectedInSelectionModeAreDeleted() {
		startApp();
		connectDemo();
		addIndicator("Moving Average");
		controller.pause().stop().destroy();
		// Window 0's indicator count is taken before the list opens, and its last child, at before
		// − 1, is the one selected.
		int before = windows().get(0).indicators.length;
		ExpandableListView list = openWindows();
		// The delete item enters selection mode and the row click selects a child. After the
		// action mode closes, both the terminal and the adapter must hold one indicator fewer.
		clickView(R.id.menu_action_delete);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, before - 1));
		list.performItemClick(list.getChildAt(flat), flat, list.getItemIdAtPosition(flat));
		idle();
		clickView(R.id.action_mode_close);
		assertEquals(before - 1, windows().get(0).indicators.length);
		assertEquals(before - 1, list.getExpandableListAdapter().getChildrenCount(0));
	}
}

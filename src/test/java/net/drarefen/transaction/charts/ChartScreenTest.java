/*
 * Checks the phone chart screen in portrait against the terminal's chart state: the window list,
 * the info line text, the symbol popup, the ring menu, pinch zoom and the cursor modes. openCharts
 * first resets the first chart to a known symbol and period, then switches to the chart tab, so
 * every info-line assertion starts from the same text. Gestures are raw MotionEvents sent to the
 * ChartSurface inside a ChartView. Their effects are read back through Terminal.current(), never
 * from the drawing.
 */
package net.drarefen.transaction.charts;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartSurface;
import net.drarefen.transaction.ui.charts.ChartView;
import net.drarefen.transaction.ui.charts.ChartWindowsFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.charts.ChartsMdiGroup;
import net.drarefen.transaction.ui.charts.SelectedChartSettingsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chart screen on a phone in portrait: windows, info line, symbol and period, gestures, ring menu. */
public class ChartScreenTest extends AppTestBase {

	/**
	 * Assigned by openCharts and used afterwards for resources and view lookups.
	 */
	private MainActivity activity;

	private ChartsMdiGroup openCharts() {
		activity = startApp();
		connectDemo();
		// every test starts from the first chart on EURUSD, H1
		Terminal t = Terminal.current();
		// historySelectChart runs before the symbol and period calls, which address
		// selectedChart(), so the order of these three calls matters.
		t.historySelectChart(t.historyChartsList()[0]);
		// The symbol is passed as its numeric id from symbolsInfo, narrowed to int.
		t.historyChartSymbol(selectedChart(), (int) t.symbolsInfo("EURUSD").id);
		// The period value 16385 is the one the info line shows as H1, as the first test asserts.
		t.historyChartPeriod(selectedChart(), 16385);
		clickView(R.id.bottom_bar_chart);
		assertTrue(shown() instanceof ChartsFragment);
		return (ChartsMdiGroup) activity.findViewById(R.id.chart_container);
	}

	/**
	 * Returns a window's info line as plain text: the symbol description, a comma, then the period
	 * name.
	 */
	private static String info(View chart) {
		return ((TextView) chart.findViewById(R.id.chart_info)).getText().toString();
	}

	private static ChartSurface surface(View chart) {
		return (ChartSurface) chart.findViewById(R.id.chart_surface);
	}

	@Test
	public void chartScreenShowsOneWindowPerChartWithItsInfoLine() {
		ChartsMdiGroup group = openCharts();
		int[] ids = Terminal.current().historyChartsList();
		// The group must hold one child per chart id, in the terminal's order.
		assertEquals(ids.length, group.getChildCount());
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], ((ChartView) group.getChildAt(i)).getChartId());
		assertEquals("Euro vs US Dollar, H1", info(group.getChildAt(0)));
		// The cast requires the group background to be a plain ColorDrawable, and its colour must
		// equal background_dialog.
		assertEquals(activity.getResources().getColor(R.color.background_dialog), ((ColorDrawable) group.getBackground()).getColor());
	}

	@Test
	public void periodFromTheRingMenuChangesTheInfoLineAndTheChart() {
		ChartsMdiGroup group = openCharts();
		View chart = group.getChildAt(0);
		// Ring item 5 sets period 5, shown as M5; item 8 returns to 16385, shown as H1.
		ringItem(surface(chart), 5);
		assertEquals(5, Terminal.current().historyChartPeriod(selectedChart()));
		assertEquals("Euro vs US Dollar, M5", info(chart));
		ringItem(surface(chart), 8);
		assertEquals(16385, Terminal.current().historyChartPeriod(selectedChart()));
		assertEquals("Euro vs US Dollar, H1", info(chart));
	}

	@Test
	public void symbolMenuChangesTheChartSymbol() {
		ChartsMdiGroup group = openCharts();
		clickView(R.id.chart_symbol);
		ListView list = (ListView) latestPopup().getContentView();
		// Scans every adapter row for content text equal to GBPUSD, skipping rows without a
		// content view by the null check; the last match wins, and row stays -1 if nothing
		// matches.
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.content) != null
					&& "GBPUSD".equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString()))
				row = i;
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		idle();
		assertEquals("GBPUSD", Terminal.current().historyChartSymbol(selectedChart()));
		assertTrue(info(group.getChildAt(0)).startsWith("Great Britain Pound vs US Dollar, "));
	}

	@Test
	public void pinchZoomsOnlyInScrollModeAndCrossButtonTogglesTheCursor() {
		ChartsMdiGroup group = openCharts();
		ChartSurface surface = surface(group.getChildAt(0));
		Terminal t = Terminal.current();
		// Starting from scale 4, spreading the fingers from 60 to 120 px from the centre must
		// raise the scale to 8.
		t.historyChartScaleSet(selectedChart(), 4);
		pinch(surface, 60, 80, 120);
		assertEquals(8, t.historyChartScale(selectedChart()));

		// With the cross cursor on (mode 1) the same pinch leaves the scale at 8, and a second tap
		// on the cross button returns the mode to 0.
		clickView(R.id.menu_cross);
		assertEquals(1, t.historyChartCursorMode(selectedChart()));
		pinch(surface, 60, 80, 120);
		assertEquals(8, t.historyChartScale(selectedChart()));
		clickView(R.id.menu_cross);
		assertEquals(0, t.historyChartCursorMode(selectedChart()));
	}

	@Test
	public void longPressOnEmptyChartSetsCursorModeAndTapResetsIt() {
		ChartsMdiGroup group = openCharts();
		ChartSurface surface = surface(group.getChildAt(0));
		// A long press on a point of the chart sets cursor mode 2000, and a tap at the same point
		// resets it to 0.
		longPress(surface, 100, 100);
		assertEquals(2000, Terminal.current().historyChartCursorMode(selectedChart()));
		tap(surface, 100, 100);
		assertEquals(0, Terminal.current().historyChartCursorMode(selectedChart()));
		// A popup left showing by the gesture is dismissed, and only if one is showing.
		if (latestPopup() != null && latestPopup().isShowing())
			latestPopup().dismiss();
	}

	@Test
	public void ringMenuOpensTheIndicatorsAndSettingsScreens() {
		ChartsMdiGroup group = openCharts();
		View chart = group.getChildAt(0);
		// Ring item 0 opens ChartWindowsFragment, carrying this chart's id in its chart argument.
		ringItem(surface(chart), 0);
		assertTrue(shown() instanceof ChartWindowsFragment);
		Bundle args = shown().getArguments();
		assertEquals(((ChartView) chart).getChartId(), args.getInt("chart"));
		// After Back the first chart is fetched from the container again, and its ring item 2 must
		// open SelectedChartSettingsFragment.
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof ChartsFragment);
		chart = ((ChartsMdiGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
		ringItem(surface(chart), 2);
		assertTrue(shown() instanceof SelectedChartSettingsFragment);
	}

	/** Two fingers on a diagonal through the centre, each at these distances from it in turn. */
	private static void pinch(View view, float... halves) {
		// The fingers sit at (cx−a, cy−a) and (cx+a, cy+a), so they are 2√2·a apart; with halves
		// 60, 80, 120 that grows from about 170 to about 339 px.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Pointer index 1, shifted into the action's index bits, tags the down and up actions of
		// the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger goes down alone and the second joins at the first distance. Both then
		// move through every distance, the first one included, and lift in reverse order, all
		// sharing one down time.
		touch(view, MotionEvent.ACTION_DOWN, down, cx - halves[0], cy - halves[0]);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, down, cx - halves[0], cy - halves[0], cx + halves[0], cy + halves[0]);
		for (float a : halves)
			touch(view, MotionEvent.ACTION_MOVE, down, cx - a, cy - a, cx + a, cy + a);
		float a = halves[halves.length - 1];
		touch(view, MotionEvent.ACTION_POINTER_UP | second, down, cx - a, cy - a, cx + a, cy + a);
		touch(view, MotionEvent.ACTION_UP, down, cx - a, cy - a);
		idle();
	}
}

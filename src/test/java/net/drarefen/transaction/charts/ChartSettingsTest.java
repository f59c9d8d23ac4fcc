/*
 * Exercises the selected chart's settings screen, reached through ring item 2, and its colour
 * sub-screen. It checks that each row click changes the terminal's chart option and the row's own
 * check box or hint. openSettings must run first because it sets activity, and row() maps a
 * setting index to the container child one past it. Colours are picked through
 * ColorPickerFragment. The scheme spinner already shows the custom scheme once a colour is picked,
 * but the terminal is checked only after done().
 */
package net.drarefen.transaction.charts;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartsMdiGroup;
import net.drarefen.transaction.ui.charts.SelectedChartSettingsFragment;
import net.drarefen.transaction.ui.settings.ChartSettingsFragment;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The chart settings list and the chart colours on a phone, opened from the ring menu. */
public class ChartSettingsTest extends AppTestBase {

	/**
	 * Opaque red in ARGB, the colour of the palette cell that pickRed taps.
	 */
	private static final int RED = 0xFFFF0000;

	private MainActivity activity;

	/** As on a device, a spinner reports a new selection once, at its next layout. */
	@BeforeClass
	public static void realSpinners() {
		// Set once for the whole class, before any test builds a screen with a spinner.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** The settings rows: 0 line type, 1 OHLC, ... 5 independent objects, ... 9 colours. */
	private ViewGroup openSettings() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_chart);
		ChartsMdiGroup group = (ChartsMdiGroup) activity.findViewById(R.id.chart_container);
		// Ring item 2 on the first chart's surface opens the settings screen for that chart.
		ringItem(group.getChildAt(0).findViewById(R.id.chart_surface), 2);
		assertTrue(shown() instanceof SelectedChartSettingsFragment);
		return (ViewGroup) activity.findViewById(R.id.mail_layout);
	}

	private static View row(ViewGroup rows, int setting) {
		// Child 0 is not a setting row, so setting n lives at child n + 1; for example the
		// colours, setting 9, are child 10.
		return rows.getChildAt(setting + 1);
	}

	private ListView openColours() {
		// Clicking the colours row replaces the screen with ChartSettingsFragment, whose list
		// holds one row per colour.
		row(openSettings(), 9).performClick();
		idle();
		assertTrue(shown() instanceof ChartSettingsFragment);
		return (ListView) activity.findViewById(R.id.settings_list);
	}

	/** Taps a colour row and the red cell of the palette (row 0, column 6 of 8). */
	private void pickRed(ListView colours, int position) {
		colours.performItemClick(colours.getChildAt(position), position, position);
		idle();
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
		assertTrue(picker instanceof ColorPickerFragment);
		View palette = picker.getView().findViewById(R.id.colors);
		// x = 6.5/8 of the width is the middle of column 6 (counting from 0) of 8, and height/8
		// lies in row 0; on a 400 px palette x = 325, inside the 300–350 column.
		tap(palette, palette.getWidth() * 6.5f / 8, palette.getHeight() / 8f);
		// The picker must close itself once a cell is tapped.
		assertFalse(picker.isAdded());
	}

	private void done() {
		clickView(R.id.menu_done);
	}

	@Test
	public void settingsRowsSwitchTheSelectedChartsOptions() {
		ViewGroup rows = openSettings();
		Terminal t = Terminal.current();
		// Each toggle is compared with the value read just before it, so the test holds whichever
		// way the option started.
		boolean ohlc = t.historyChartOHLC(selectedChart());
		row(rows, 1).performClick();
		assertEquals(!ohlc, t.historyChartOHLC(selectedChart()));
		assertEquals(!ohlc, ((CheckBox) row(rows, 1).findViewById(R.id.check)).isChecked());

		boolean shared = t.historyChartObjShared(selectedChart());
		row(rows, 5).performClick();
		assertEquals(!shared, t.historyChartObjShared(selectedChart()));
		// The independent-objects check box shows the inverse of historyChartObjShared, and its
		// hint is visible only while the box is checked.
		assertEquals(shared, ((CheckBox) row(rows, 5).findViewById(R.id.check)).isChecked());
		assertEquals(shared ? View.VISIBLE : View.INVISIBLE, row(rows, 5).findViewById(R.id.hint).getVisibility());

		// The line type row opens an AlertDialog list. Choosing item 2 must set chart mode 2 and
		// show entry 2 of chart_line_types as the row's hint.
		row(rows, 0).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals(2, t.historyChartMode(selectedChart()));
		assertEquals(activity.getResources().getStringArray(R.array.chart_line_types)[2],
				((TextView) row(rows, 0).findViewById(R.id.hint)).getText().toString());
	}

	@Test
	public void pickedColourMakesTheSchemeCustomAndDoneAppliesIt() {
		ListView colours = openColours();
		Spinner scheme = (Spinner) activity.findViewById(R.id.scheme_type);
		pickRed(colours, 0);
		// Picking a colour moves the scheme spinner to position 3 before anything is saved.
		assertEquals(3, scheme.getSelectedItemPosition());
		// After done() the terminal holds the custom scheme, with the picked red as foreground.
		done();
		ChartColorInfo colors = Terminal.current().historyChartGetCurrentColors(selectedChart());
		assertEquals(ChartColorInfo.SCHEME_CUSTOM, colors.type);
		assertEquals(RED, colors.foreground);
	}

	/** After two colour edits (the second leaves the spinner on Custom) a scheme choice still counts. */
	@Test
	public void schemeChosenAfterColourEditsIsApplied() {
		ListView colours = openColours();
		Spinner scheme = (Spinner) activity.findViewById(R.id.scheme_type);
		pickRed(colours, 0);
		// The second pick happens while the spinner already shows the custom entry, so no new
		// selection arises; choosing position 1 afterwards must still replace the custom colours.
		pickRed(colours, 1);
		scheme.setSelection(1);
		idle();
		done();
		ChartColorInfo colors = Terminal.current().historyChartGetCurrentColors(selectedChart());
		assertEquals(ChartColorInfo.SCHEME_GREEN_ON_BLACK, colors.type);
		assertNotEquals(RED, colors.foreground);
		// The chosen scheme's own colours win: the foreground is no longer red and the background
		// is opaque black.
		assertEquals(0xFF000000, colors.background);
	}
}

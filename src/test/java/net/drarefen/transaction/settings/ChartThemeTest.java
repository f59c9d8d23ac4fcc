/*
 * Checks that the first visit to the chart screen switches the chart colours to colour on white
 * and sets Theme.changed_on_white, and that a later visit keeps a scheme chosen afterwards.
 */
package net.drarefen.transaction.settings;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ChartColorInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The charts' default colour scheme (ThemePrefs): colour on white, set once per install. */
public class ChartThemeTest extends AppTestBase {

	/**
	 * Reads the type of the colours on the currently selected chart.
	 */
	private static int scheme() {
		Terminal t = Terminal.current();
		return t.historyChartGetCurrentColors(t.historySelectedChart()).type;
	}

	@Test
	public void firstChartScreenSetsColourOnWhiteOnceThenKeepsTheChosenScheme() {
		startApp();
		connectDemo();
		// Green on black is set first so that the switch to colour on white can be observed.
		Terminal.current().historyChartSetColorScheme(-1, ChartColorInfo.SCHEME_GREEN_ON_BLACK, false);
		clickView(R.id.bottom_bar_chart);
		assertEquals(ChartColorInfo.SCHEME_COLOR_ON_WHITE, scheme());
		assertTrue(Settings.getBoolean("Theme.changed_on_white", false));
		// Set again after the first visit; returning to the chart screen must keep it, because the
		// flag is already stored.
		Terminal.current().historyChartSetColorScheme(-1, ChartColorInfo.SCHEME_GREEN_ON_BLACK, false);
		clickView(R.id.bottom_bar_quotes);
		clickView(R.id.bottom_bar_chart);
		assertEquals(ChartColorInfo.SCHEME_GREEN_ON_BLACK, scheme());
	}
}

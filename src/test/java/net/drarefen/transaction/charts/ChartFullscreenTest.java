/*
 * Checks the chart in landscape. After connecting, the chart tab hides the app toolbar and sets
 * the fullscreen system UI flag. A tap on the chart surface shows the side toolbar and period
 * list, a choice applies to the selected chart through Terminal and hides the list, and an idle
 * timer hides the toolbar on its own.
 */
package net.drarefen.transaction.charts;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.charts.ChartsMdiGroup;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A phone in landscape: the chart takes the whole screen, with a side toolbar shown by a tap. */
@Config(qualifiers = "land")
public class ChartFullscreenTest extends AppTestBase {

	@Test
	public void landscapeChartIsFullscreenWithSideToolbarForPeriodAndLineType() {
		MainActivity activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_chart);
		assertTrue(shown(activity) instanceof ChartsFragment);
		assertEquals(View.GONE, activity.getToolbar().getVisibility());
		// Masks only the fullscreen bit out of the decor view's flags, since other bits may be
		// set.
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

		ListView toolbar = (ListView) activity.findViewById(R.id.toolbar_list);
		ListView periods = (ListView) activity.findViewById(R.id.period_list);
		// The surface belongs to the first chart in the MDI container, and every tap in this test
		// targets it.
		View surface = ((ChartsMdiGroup) activity.findViewById(R.id.chart_container)).getChildAt(0).findViewById(R.id.chart_surface);
		assertEquals(View.GONE, toolbar.getVisibility());
		tap(surface, 100, 100);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertEquals(View.VISIBLE, periods.getVisibility());

		Terminal t = Terminal.current();
		// Row 5 is clicked by position with a null view, after which the selected chart's period
		// must read 16388.
		periods.performItemClick(null, 5, 0);
		idle();
		assertEquals(16388, t.historyChartPeriod(t.historySelectedChart()));
		assertEquals(View.GONE, periods.getVisibility());

		// The toolbar hides after each choice, so it is tapped open again before the next one.
		tap(surface, 100, 100);
		// Row 8 of the toolbar sets the selected chart's mode to 2.
		toolbar.performItemClick(null, 8, 0);
		idle();
		assertEquals(2, t.historyChartMode(t.historySelectedChart()));
		assertEquals(View.GONE, toolbar.getVisibility());

		// the toolbar hides itself after 8 seconds
		tap(surface, 100, 100);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		// Advances the main looper 9 seconds, one past the hide delay, so the posted hide has run.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(View.GONE, toolbar.getVisibility());
	}
}

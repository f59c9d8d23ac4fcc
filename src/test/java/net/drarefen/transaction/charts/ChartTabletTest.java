/*
 * Runs the app under a landscape tablet configuration and checks the split layout. The top panel
 * is resized by dragging the bottom panel's hide button or by tapping it, and the test checks that
 * the height survives a restart. available() gives the height the panel reaches when expanded, and
 * serves both for the full-height check and for the tolerance after a restart. The last test
 * follows the tablet route for chart settings: ring item 2 shows ChartSettingsPopup, and its
 * colours row opens ChartSettingsFragment as a dialog whose Done button applies the picked colour.
 */
package net.drarefen.transaction.charts;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartSettingsPopup;
import net.drarefen.transaction.ui.charts.ChartsMdiGroup;
import net.drarefen.transaction.ui.settings.ChartSettingsFragment;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A tablet in landscape: the resizable top panel over the bottom one, and the chart settings as popup and dialog. */
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class ChartTabletTest extends AppTestBase {

	/**
	 * Assigned at the start of each test, and again after a restart.
	 */
	private MainActivity activity;

	/** As on a device, a spinner reports a new selection once, at its next layout. */
	@BeforeClass
	public static void realSpinners() {
		// Same spinner behaviour as in the phone settings test, applied before this class builds
		// any spinner.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	private View panel() {
		return activity.findViewById(R.id.wide_top);
	}

	/** The height the top panel can take: the root less the 48 dp handle. */
	private int available() {
		// For example, a 752 px root at density 2 leaves 752 − 96 = 656 px.
		return activity.findViewById(R.id.root_frame).getHeight() - (int) (DeviceUtils.getDensity() * 48);
	}

	/** Drags the hide button of the bottom panel; a drag lasts longer than a tap's 200 ms (of wall time). */
	private void drag(float by) throws InterruptedException {
		View handle = activity.findViewById(R.id.bottom_hide);
		long down = SystemClock.uptimeMillis();
		// All three events share one down time and x = 10; only y moves, by the given amount, and
		// a negative amount drags upward.
		handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 10, 10 + by, 0));
		// The pause falls between the move and the up, so the up event arrives after the tap
		// window has passed.
		Thread.sleep(250);
		handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, 10 + by, 0));
		idle();
	}

	@Test
	public void draggedPanelHeightIsKeptForTheNextStart() throws InterruptedException {
		activity = startApp();
		assertTrue(DeviceUtils.isTablet());
		int before = panel().getHeight();
		drag(-100);
		// A 100 px upward drag must shrink the panel by exactly 100 px, for example from 500 to
		// 400.
		int dragged = before - 100;
		assertEquals(dragged, panel().getHeight());

		closeApp();
		activity = startApp();
		// After the restart the height may differ from the dragged one by 1% of available plus one
		// pixel; that is 7 px when available is 656.
		assertTrue(Math.abs(panel().getHeight() - dragged) <= available() / 100 + 1);
	}

	@Test
	public void hideButtonExpandsThePanelAndRestoresIt() {
		activity = startApp();
		int before = panel().getHeight();
		clickView(R.id.bottom_hide);
		// The first tap expands the panel to the full available height and stores true under
		// Ui.BottomPanelParrotExpand; the second tap restores the earlier height within 1 px and
		// stores false.
		assertEquals(available(), panel().getHeight());
		assertTrue(Settings.getBoolean("Ui.BottomPanelParrotExpand", false));
		clickView(R.id.bottom_hide);
		assertTrue(Math.abs(panel().getHeight() - before) <= 1);
		// Each read uses the opposite default, so a missing key fails the assertion.
		assertFalse(Settings.getBoolean("Ui.BottomPanelParrotExpand", true));
	}

	@Test
	public void ringMenuSettingsShowThePopupAndColoursADialog() {
		activity = startApp();
		connectDemo();
		ChartsMdiGroup group = (ChartsMdiGroup) activity.findViewById(R.id.chart_container);
		ringItem(group.getChildAt(0).findViewById(R.id.chart_surface), 2);
		PopupWindow settings = latestPopup();
		// On a tablet, ring item 2 shows ChartSettingsPopup instead of switching screens.
		assertTrue(settings instanceof ChartSettingsPopup && settings.isShowing());
		int[] at = new int[2];
		// The popup's content must not start above the window's top edge.
		settings.getContentView().getLocationOnScreen(at);
		assertTrue("popup top inside the window: " + at[1], at[1] >= 0);
		ViewGroup rows = (ViewGroup) settings.getContentView().findViewById(R.id.mail_layout);
		// Here child 0 shows its title, and child 10 is the colours row.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.title).getVisibility());
		rows.getChildAt(10).performClick();
		idle();

		// The colours fragment shows as a dialog, so its list and Done button are looked up in the
		// dialog's decor view, not in the activity.
		DialogFragment colours = added(activity, ChartSettingsFragment.class);
		assertTrue(colours.getShowsDialog());
		View dialog = colours.getDialog().getWindow().getDecorView();
		ListView list = (ListView) dialog.findViewById(R.id.settings_list);
		// Colour row 2 is set to the red cell; once Done closes the dialog, the terminal's chartUp
		// colour must be red and the scheme custom.
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle();
		ColorPickerFragment picker = (ColorPickerFragment) activity.getFragmentManager().findFragmentByTag("");
		View palette = picker.getView().findViewById(R.id.colors);
		tap(palette, palette.getWidth() * 6.5f / 8, palette.getHeight() / 8f);
		dialog.findViewById(R.id.button_done).performClick();
		idle();
		assertFalse(colours.isAdded());
		// Reads the selected chart straight from the terminal instead of through selectedChart().
		ChartColorInfo applied = Terminal.current().historyChartGetCurrentColors(Terminal.current().historySelectedChart());
		assertEquals(ChartColorInfo.SCHEME_CUSTOM, applied.type);
		assertEquals(0xFFFF0000, applied.chartUp);
	}
}

/*
 * Exercises the chart's indicator screens on a phone. The windows screen lists each chart window
 * with its indicators; its add button opens the catalogue of descriptions, picking one opens the
 * inputs screen, and that screen's last row opens the levels screen. Changes are kept only through
 * Done, which returns to the chart, so the helpers then reopen the windows screen and every step
 * starts from it. Results are read back from Terminal: names gathers the indicator names of every
 * window of the selected chart, and info loads one indicator's stored inputs and levels by the
 * window and position openOnChart returned.
 */
package net.drarefen.transaction.indicators;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ChartWindowInfo;
import net.drarefen.transaction.types.IndicatorDescription;
import net.drarefen.transaction.types.IndicatorInfo;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartWindowsFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorLevelsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorParamsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorsFragment;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Indicators of the chart: the list, adding one, its inputs, its levels and removing it. */
public class IndicatorsTest extends AppTestBase {
	/**
	 * Set by openChartWindows, which every test calls first.
	 */
	private MainActivity activity;

	private void openChartWindows() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_chart);
		clickView(R.id.menu_indicators);
		// The shown fragment goes into the failure message, so a failure names the screen that was
		// shown instead.
		assertTrue(String.valueOf(shown()), shown() instanceof ChartWindowsFragment);
	}

	private ExpandableListView expandableList() {
		return (ExpandableListView) shown().getView().findViewById(R.id.params_list);
	}

	/** From the windows screen: the add button of the price window, then the named indicator. */
	private void pickIndicator(String name) {
		ExpandableListView windows = expandableList();
		// Group 0 is the price window; its group view is built fresh and its add button clicked.
		windows.getExpandableListAdapter().getGroupView(0, true, null, windows).findViewById(R.id.add_indicator).performClick();
		idle();
		assertTrue(shown() instanceof IndicatorsFragment);
		ExpandableListView list = expandableList();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The catalogue's children are IndicatorDescription objects matched by name, and a name
		// missing from every group fails the test.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (name.equals(((IndicatorDescription) adapter.getChild(g, c)).name)) {
					clickChild(list, g, c);
					return;
				}
		throw new AssertionError("no " + name + " in the list");
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		List<ChartWindowInfo> windows = new ArrayList<>();
		// Every window of the selected chart is walked, so the count includes indicators in all of
		// them.
		Terminal.current().historyChartWindows(Terminal.current().historySelectedChart(), windows);
		for (ChartWindowInfo w : windows)
			names.addAll(Arrays.asList(w.indicators));
		return names;
	}

	/** Done on the inputs screen goes back to the chart; the indicators button opens the windows again. */
	private void done() {
		clickView(R.id.menu_done);
		assertTrue(String.valueOf(shown()), shown() instanceof ChartsFragment);
		clickView(R.id.menu_indicators);
		assertTrue(shown() instanceof ChartWindowsFragment);
	}

	/** Adds the indicator through the list and its inputs screen's Done; back on the windows screen. */
	private void addIndicator(String name) {
		pickIndicator(name);
		done();
	}

	/** Opens the inputs of the last indicator of that name on the chart, from the windows screen. */
	private int[] openOnChart(String name) {
		ExpandableListView list = expandableList();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// On the windows screen the children are plain names. The search runs backwards, so when a
		// name appears more than once the last one on the chart is opened, and the returned group
		// and child pair is what info uses to read it back.
		for (int g = adapter.getGroupCount() - 1; g >= 0; g--)
			for (int c = adapter.getChildrenCount(g) - 1; c >= 0; c--)
				if (name.equals(adapter.getChild(g, c))) {
					clickChild(list, g, c);
					assertTrue(shown() instanceof IndicatorParamsFragment);
					return new int[] {g, c};
				}
		throw new AssertionError("no " + name + " on the chart");
	}

	private List<View> rows() {
		ListView list = (ListView) shown().getView().findViewById(R.id.params_list);
		// The inputs are the list's header views, so only those positions are read, and the last
		// of them is the levels row.
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getHeaderViewsCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	private EditText input(int row) {
		return (EditText) rows().get(row).findViewById(R.id.param_value);
	}

	private IndicatorInfo info(int[] at) {
		IndicatorInfo info = new IndicatorInfo();
		// The call must succeed; the info's data holds the raw inputs and its levels the saved
		// levels.
		assertTrue(Terminal.current().historyIndicatorInfo(Terminal.current().historySelectedChart(), at[0], at[1], info));
		return info;
	}

	private ViewGroup openLevels(String name) {
		openOnChart(name);
		List<View> rows = rows();
		// Clicking the last header row opens the levels screen.
		rows.get(rows.size() - 1).performClick();
		idle();
		assertTrue(shown() instanceof IndicatorLevelsFragment);
		return (ViewGroup) shown().getView().findViewById(R.id.levels);
	}

	@Test
	public void pickingAnIndicatorFromTheListAddsItToTheChart() {
		openChartWindows();
		int before = names().size();
		pickIndicator("Moving Average");
		assertTrue(shown() instanceof IndicatorParamsFragment);
		assertEquals("Moving Average", ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
		done();
		assertEquals(before + 1, names().size());
		assertTrue(names().contains("Moving Average"));
	}

	@Test
	public void everyIndicatorOfTheListShowsItsInputs() {
		openChartWindows();
		List<IndicatorDescription> all = new ArrayList<>();
		Terminal.current().historyIndicatorsGet(all);
		// The catalogue holds 30 descriptions, and each one is opened in turn.
		assertEquals(30, all.size());
		for (IndicatorDescription d : all) {
			pickIndicator(d.name);
			assertTrue(d.name, shown() instanceof IndicatorParamsFragment);
			assertEquals(d.name, ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
			List<View> rows = rows();
			// at least one style row and the levels row; every typed input shows its stored value
			assertTrue(d.name, rows.size() >= 2);
			for (View row : rows) {
				View value = row.findViewById(R.id.param_value);
				if (value instanceof EditText)
					assertFalse(d.name, ((EditText) value).getText().toString().isEmpty());
			}
			// Back returns to the windows screen without adding anything, which the next
			// pickIndicator needs as its starting point.
			activity.onBackPressed();
			idle();
			assertTrue(d.name, shown() instanceof ChartWindowsFragment);
		}
	}

	@Test
	public void typedInputsAreSavedAndResetRestoresTheDefaults() {
		openChartWindows();
		addIndicator("Bollinger Bands");
		int[] at = openOnChart("Bollinger Bands");
		// Input 0 defaults to 20 and input 2 to 2.000, shown with three decimals.
		assertEquals("20", input(0).getText().toString());
		assertEquals("2.000", input(2).getText().toString());
		input(0).setText("30");
		input(2).setText("2.5");
		done();
		// The inputs are read in native byte order: the first as an int at offset 0 and the third
		// as a double at offset 8, so 30 and 2.5 must be there after Done.
		ByteBuffer data = ByteBuffer.wrap(info(at).data).order(ByteOrder.nativeOrder());
		assertEquals(30, data.getInt(0));
		assertEquals(2.5, data.getDouble(8), 1e-9);

		openOnChart("Bollinger Bands");
		assertEquals("30", input(0).getText().toString());
		// Reset puts the defaults back on screen, so 30 returns to 20.
		clickView(R.id.reset);
		assertEquals("20", input(0).getText().toString());
		assertEquals("2.000", input(2).getText().toString());
	}

	@Test
	public void levelsAreAddedEditedDeletedAndReset() {
		openChartWindows();
		addIndicator("Relative Strength Index");
		int[] at = openOnChart("Relative Strength Index");
		// Back leaves the inputs screen, so openLevels can open the same indicator again from the
		// windows screen.
		activity.onBackPressed();
		idle();
		ViewGroup levels = openLevels("Relative Strength Index");
		// two default levels and the style row
		assertEquals(3, levels.getChildCount());
		assertEquals("30", ((EditText) levels.getChildAt(0).findViewById(R.id.level)).getText().toString());

		// Adding a level gives a fourth child; the new row sits at index 2, after the two existing
		// levels and before the style row.
		clickView(R.id.menu_add_level);
		assertEquals(4, levels.getChildCount());
		((EditText) levels.getChildAt(2).findViewById(R.id.level)).setText("50");
		((EditText) levels.getChildAt(2).findViewById(R.id.description)).setText("middle");

		// In delete mode the first level, 30, is checked, and closing the action mode deletes it,
		// which leaves 70 first.
		clickView(R.id.menu_action_delete);
		((CheckBox) levels.getChildAt(0).findViewById(R.id.check)).setChecked(true);
		clickView(R.id.action_mode_close);
		assertEquals(3, levels.getChildCount());
		assertEquals("70", ((EditText) levels.getChildAt(0).findViewById(R.id.level)).getText().toString());

		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof IndicatorParamsFragment);
		done();
		// After Done the stored levels are 70 and the added 50 named middle, in that order.
		List<IndicatorInfo.LevelInfo> saved = info(at).levels;
		assertEquals(2, saved.size());
		assertEquals(70, saved.get(0).level, 1e-9);
		assertEquals(50, saved.get(1).level, 1e-9);
		assertEquals("middle", saved.get(1).name);

		levels = openLevels("Relative Strength Index");
		// Reset brings back the two default levels with 30 first.
		clickView(R.id.reset);
		assertEquals(3, levels.getChildCount());
		assertEquals("30", ((EditText) levels.getChildAt(0).findViewById(R.id.level)).getText().toString());
	}

	@Test
	public void selectedIndicatorsAreRemovedFromTheChart() {
		openChartWindows();
		addIndicator("MACD");
		int before = names().size();
		clickView(R.id.menu_action_delete);
		ExpandableListView list = expandableList();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int g = adapter.getGroupCount() - 1;
		// The indicator just added is the first child of the last group, and the test checks this
		// before selecting it.
		assertEquals("MACD", adapter.getChild(g, 0));
		clickChild(list, g, 0);
		// Closing the action mode removes the selected indicators, so one fewer name remains.
		clickView(R.id.action_mode_close);
		assertEquals(before - 1, names().size());
		assertFalse(names().contains("MACD"));
	}

	@Test
	public void levelDescriptionRefusesOddCharactersAndTextPastThirtyOneCharacters() {
		openChartWindows();
		addIndicator("Stochastic Oscillator");
		ViewGroup levels = openLevels("Stochastic Oscillator");
		EditText description = (EditText) levels.getChildAt(0).findViewById(R.id.description);
		description.setText("RSI-70");
		// Text containing a character the filter refuses is dropped whole, not just that
		// character, so the field stays empty.
		assertEquals("", description.getText().toString());
		description.setText("a level name that is longer than thirty one");
		// Longer text is cut to its first 31 characters.
		assertEquals("a level name that is longer tha", description.getText().toString());
	}
}

/*
 * Drives chart objects end to end through the UI and checks each result against the terminal's own
 * object list. Every test first calls openChart, which starts the app, connects the demo account,
 * switches to the chart tab and sets the activity field that the other helpers read. The helpers
 * reach the objects screens through the ring menu that a tap on the chart opens. Afterwards,
 * objects() and info() query Terminal.current() for the selected chart, so the assertions check
 * stored state and not only what the views show.
 */
package net.drarefen.transaction.indicators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import net.drarefen.tools.TimeUtils;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.types.ObjectInfoLight;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.objects.ObjectAddFragment;
import net.drarefen.transaction.ui.objects.ObjectInfoFragment;
import net.drarefen.transaction.ui.objects.ObjectLevelsFragment;
import net.drarefen.transaction.ui.objects.ObjectsFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chart objects: adding one of the types, the list by symbol, properties, levels, deletion, the date-time picker. */
public class ObjectsTest extends AppTestBase {
	/**
	 * Set only by openChart; tapChart and openObjectsFromRing read it for the chart surface and
	 * the display density, so they fail before openChart has run.
	 */
	private MainActivity activity;

	private void openChart() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_chart);
		assertTrue(shown() instanceof ChartsFragment);
	}

	/**
	 * Taps the centre of the chart surface. Normally this opens the ring menu, but while a new
	 * object waits to be placed (cursor mode 1000 in addObject) the same tap places it.
	 */
	private void tapChart() {
		View surface = activity.findViewById(R.id.chart_surface);
		tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
	}

	/**
	 * A tap on the chart opens the ring menu; its objects item is the fourth of 13, which after the
	 * opening spin (start angle 180) lies at 148 degrees from the ring's x axis, 95 dp out.
	 */
	private void openObjectsFromRing() {
		tapChart();
		View view = latestPopup().getContentView();
		// The popup may not be laid out yet, which leaves its width at zero; measuring with
		// unspecified specs and laying it out at that size gives it real dimensions, so the centre
		// and the offset below are computed from the actual menu.
		if (view.getWidth() == 0) {
			view.measure(0, 0);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// r is 95 dp in pixels, so at density 1.5 it is 142.5 px; cos 148° ≈ -0.848 and sin 148° ≈
		// 0.530 put the tap about 121 px left of and 76 px below the centre, because screen y
		// grows downwards.
		double a = Math.toRadians(148), r = 95 * activity.getResources().getDisplayMetrics().density;
		tap(view, (float) (view.getWidth() / 2 + r * Math.cos(a)), (float) (view.getHeight() / 2 + r * Math.sin(a)));
	}

	/**
	 * Looks only inside the currently shown fragment's view, so it must be called after the screen
	 * that holds the list is on top.
	 */
	private ExpandableListView list(int id) {
		return (ExpandableListView) shown().getView().findViewById(id);
	}

	/**
	 * Builds a fresh list on each call, so the counts taken before and after an action never share
	 * one list.
	 */
	private static List<ObjectInfoLight> objects() {
		List<ObjectInfoLight> objects = new ArrayList<>();
		Terminal.current().objectsInfoGet(selectedChart(), objects);
		return objects;
	}

	/** Ring menu, objects (the add screen comes by itself when there are none), the type, a tap on the chart. */
	private String addObject(int type) {
		// The count taken first lets the method confirm that exactly one object was added by the
		// placement tap.
		int before = objects().size();
		openObjectsFromRing();
		// When objects already exist the ring leads to the list, and the add button has to be
		// pressed to reach the add screen.
		if (shown() instanceof ObjectsFragment)
			clickView(R.id.add_object);
		assertTrue(String.valueOf(shown()), shown() instanceof ObjectAddFragment);
		ExpandableListView list = list(R.id.properties);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		boolean found = false;
		// The add screen's children are Integer type codes; the !found guards stop both loops at
		// the first match, so only one click is made.
		for (int g = 0; g < adapter.getGroupCount() && !found; g++)
			for (int c = 0; c < adapter.getChildrenCount(g) && !found; c++)
				if (Integer.valueOf(type).equals(adapter.getChild(g, c))) {
					clickChild(list, g, c);
					found = true;
				}
		assertTrue(found);
		assertTrue(shown() instanceof ChartsFragment);
		// Picking a type returns to the chart in placement mode, which the terminal reports as
		// cursor mode 1000; the next tap places the object at the chart centre.
		assertEquals(1000, Terminal.current().historyChartCursorMode(selectedChart()));
		tapChart();
		List<ObjectInfoLight> objects = objects();
		assertEquals(before + 1, objects.size());
		// Takes the last entry as the new object, which holds only if the terminal appends new
		// objects to the end of its list.
		ObjectInfoLight added = objects.get(objects.size() - 1);
		assertEquals(type, added.type);
		return added.name;
	}

	/** Ring menu, objects, then the row of that object. */
	private void openObject(String name) {
		openObjectsFromRing();
		assertTrue(shown() instanceof ObjectsFragment);
		ExpandableListView list = list(R.id.params_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Starts at group 1 because group 0 is the "last used" group; this finds the object under
		// its symbol group.
		for (int g = 1; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (name.equals(((ObjectInfoLight) adapter.getChild(g, c)).name)) {
					clickChild(list, g, c);
					assertTrue(shown() instanceof ObjectInfoFragment);
					return;
				}
		// Reached only when no symbol group holds the name, which fails the test with the name in
		// the message.
		throw new AssertionError("no " + name + " in the list");
	}

	private View property(int group, int child) {
		ExpandableListView list = list(R.id.properties);
		// Builds a new child view from the adapter with no view to reuse; the tests edit and read
		// these views as they would a visible row.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static ObjectInfo info(String name) {
		// Returns null when no object has that name; propertiesAreSavedWithDone relies on this to
		// show that the old name is gone after a rename.
		return Terminal.current().objectInfoGet(selectedChart(), name);
	}

	@Test
	public void anObjectTypePickedFromTheAddScreenIsPlacedByATapOnTheChart() {
		openChart();
		String name = addObject(ObjectInfo.OBJ_TYPE_TREND);
		assertEquals(ObjectInfo.OBJ_TYPE_TREND, info(name).type);
		// The placement tap ends placement mode, so the cursor mode is back to 0.
		assertEquals(0, Terminal.current().historyChartCursorMode(selectedChart()));
	}

	@Test
	public void theObjectsListGroupsObjectsBySymbol() {
		openChart();
		String name = addObject(ObjectInfo.OBJ_TYPE_LINE_HORIZONTAL);
		openObjectsFromRing();
		assertTrue(shown() instanceof ObjectsFragment);
		ExpandableListView list = list(R.id.params_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 0 must be captioned with the "last used" string; every later group carries a
		// symbol caption.
		assertEquals(activity.getString(R.string.objects_last_used), ((TextView) adapter.getGroupView(0, true, null, list).findViewById(R.id.window_name)).getText().toString());
		String symbol = Terminal.current().historyChartSymbol(selectedChart());
		boolean found = false;
		// Finds the group whose children include the new object's name and requires that group's
		// caption to be the chart's symbol.
		for (int g = 1; g < adapter.getGroupCount(); g++) {
			String caption = ((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.window_name)).getText().toString();
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (name.equals(((TextView) adapter.getChildView(g, c, false, null, list).findViewById(R.id.name)).getText().toString())) {
					assertEquals(symbol, caption);
					found = true;
				}
		}
		assertTrue(found);
	}

	@Test
	public void propertiesAreSavedWithDone() {
		openChart();
		String name = addObject(ObjectInfo.OBJ_TYPE_TREND);
		openObject(name);
		((EditText) property(0, 0).findViewById(R.id.param_value)).setText("My trend");
		((EditText) property(0, 3).findViewById(R.id.param_price)).setText("1.2345");
		((Spinner) property(2, 0).findViewById(R.id.param_value)).setSelection(2);
		// Lets pending UI work run so the edits reach the adapter before Done saves them.
		idle();
		clickView(R.id.menu_done);
		// The rename to "My trend" means the old name no longer finds an object.
		assertNull(info(name));
		ObjectInfo saved = info("My trend");
		assertNotNull(saved);
		assertEquals(3, saved.width);

		openObject("My trend");
		// Compared as a number with tolerance, so the formatting of the text field does not
		// matter.
		assertEquals(1.2345, Double.parseDouble(((EditText) property(0, 3).findViewById(R.id.param_price)).getText().toString()), 1e-9);
	}

	@Test
	public void theDateTimePickerSetsAPointTimeOnceAndCancelLeavesIt() {
		openChart();
		String name = addObject(ObjectInfo.OBJ_TYPE_TREND);
		openObject(name);
		// Row (0,3) is the point row whose time field opens the date-time picker.
		View row = property(0, 3);
		TextView time = (TextView) row.findViewById(R.id.param_time);
		String before = time.getText().toString();

		time.performClick();
		idle();
		AlertDialog dialog = lastDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2024, Calendar.MARCH, 5);
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.timepicker);
		tp.setCurrentHour(10);
		tp.setCurrentMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the milliseconds and every other field, so the expected instant is
		// exactly 10:30:00.000.
		utc.clear();
		utc.set(2024, Calendar.MARCH, 5, 10, 30, 0);
		String picked = TimeUtils.formatTime(utc.getTimeInMillis());
		assertEquals(picked, time.getText().toString());

		// The dialog is opened again and cancelled; the field must keep the value picked earlier.
		time.performClick();
		idle();
		lastDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(picked, time.getText().toString());
		// Requires that the pick really changed the value, so the check after Cancel cannot pass
		// just because nothing ever changed.
		assertTrue(!picked.equals(before));
	}

	@Test
	public void objectLevelsAreAddedAndSavedWithTheObject() {
		openChart();
		String name = addObject(ObjectInfo.OBJ_TYPE_FIBO);
		// The Fibonacci object's default level count; the editor's rows and the saved levels are
		// checked against it.
		int count = info(name).levels.size();
		openObject(name);
		ExpandableListView list = list(R.id.properties);
		// Group 3, child 0 of the object's properties opens the levels editor.
		clickChild(list, 3, 0);
		assertTrue(shown() instanceof ObjectLevelsFragment);
		ViewGroup levels = (ViewGroup) shown().getView().findViewById(R.id.levels);
		// the object's levels and the style row
		assertEquals(count + 1, levels.getChildCount());
		clickView(R.id.menu_add_level);
		// The new level is inserted at index count, ahead of the style row, which stays last.
		assertEquals(count + 2, levels.getChildCount());
		((EditText) levels.getChildAt(count).findViewById(R.id.level)).setText("1.618");
		// Back returns to the object screen without saving; the new level reaches the terminal
		// only with Done, and it is the last one saved.
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof ObjectInfoFragment);
		clickView(R.id.menu_done);
		List<ObjectInfo.Level> saved = info(name).levels;
		assertEquals(count + 1, saved.size());
		assertEquals(1.618, saved.get(count).level, 1e-9);
	}

	@Test
	public void selectedObjectsAreDeleted() {
		openChart();
		String name = addObject(ObjectInfo.OBJ_TYPE_CHANNEL);
		// Counted after the channel is added, so one deletion must bring the count back down by
		// one.
		int before = objects().size();
		openObjectsFromRing();
		// The delete action turns the list into selection mode: row clicks mark objects, and
		// closing the action mode deletes the marked ones.
		clickView(R.id.menu_action_delete);
		ExpandableListView list = list(R.id.params_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Only symbol groups are searched, as in openObject, skipping the "last used" group.
		for (int g = 1; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (name.equals(((ObjectInfoLight) adapter.getChild(g, c)).name))
					clickChild(list, g, c);
		clickView(R.id.action_mode_close);
		assertEquals(before - 1, objects().size());
		assertNull(info(name));
	}
}

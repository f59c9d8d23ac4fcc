/*
 * Starts the app at a tablet size and opens the settings dialog from the menu's settings view. The
 * widescreen row is clicked the way the list delivers it, and the test checks that the stored
 * flag, DeviceUtils and a task-clearing restart of MainActivity all follow.
 */
package net.drarefen.transaction.settings;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import unnamed.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings dialog of a tablet, from the menu's footer: its interface group turns the widescreen layout off. */
@Config(qualifiers = "w1024dp-h768dp")
public class SettingsTabletTest extends AppTestBase {

	/** The widescreen row of the dialog's list (group 3, the interface group of tablets). */
	private static android.view.View widescreenRow(ExpandableListView list) {
		// getChildView with a null convertView builds a fresh row, so the row shows the state as
		// it is at the time of the call.
		return list.getExpandableListAdapter().getChildView(3, 0, false, null, list);
	}

	@Test
	public void widescreenRowTurnsTheTabletLayoutOffAndRestartsTheApp() {
		MainActivity activity = startApp();
		clickView(R.id.settings);
		SettingsFragment settings = added(activity, SettingsFragment.class);
		ExpandableListView list = (ExpandableListView) settings.getDialog().findViewById(R.id.settings_list);
		assertEquals(activity.getString(R.string.settings_widescreen_ui),
				((TextView) widescreenRow(list).findViewById(R.id.title)).getText().toString());
		// Widescreen starts on at this size, so one click must turn it off.
		assertTrue(((CheckBox) widescreenRow(list).findViewById(R.id.check)).isChecked());
		// performItemClick takes a flat list position, so the packed group/child position is
		// converted first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		// getChildAt indexes only the visible children, hence the offset by the first visible
		// position.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		idle();
		// The default is true, so false here shows the value was actually stored.
		assertFalse(Settings.getBoolean("UI.TabletScreen", true));
		assertFalse(DeviceUtils.isTablet());
		Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK on the restart intent drops the old task, so the new layout
		// applies from a fresh MainActivity.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(activity.isFinishing());
	}
}

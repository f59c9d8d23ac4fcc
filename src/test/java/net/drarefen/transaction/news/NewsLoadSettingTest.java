/*
 * Tests the setting that turns news loading off and on. toggleAndOpenNews flips the setting,
 * connects, opens the news tab and returns the list's item count. The test calls it twice on one
 * activity: the first call turns loading off and the list holds 0 items, and the second turns
 * loading back on and the list holds 3.
 */
package net.drarefen.transaction.news;

import android.widget.ExpandableListView;
import android.widget.ListView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** "Load news" in the settings (its news row); it needs news not yet loaded, so it has a class of its own. */
public class NewsLoadSettingTest extends AppTestBase {

	private MainActivity activity;

	private int toggleAndOpenNews() {
		openSection(activity, MainScreen.SETTINGS);
		// Child 0 of group 2 of the settings list must be the news loading row, so reordering the
		// settings groups changes what this taps.
		clickChild((ExpandableListView) activity.findViewById(R.id.settings_list), 2, 0);
		connectDemo();
		clickView(R.id.bottom_bar_news);
		return ((ListView) activity.findViewById(R.id.content_list)).getCount();
	}

	@Test
	public void noNewsComeWhileOffAndTheListFillsWhenTurnedOn() {
		activity = startApp();
		assertEquals(0, toggleAndOpenNews());
		assertEquals(3, toggleAndOpenNews());
	}
}

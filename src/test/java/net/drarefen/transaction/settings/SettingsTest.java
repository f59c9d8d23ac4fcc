/*
 * openSettings starts the app, connects the demo account and opens the settings section, which
 * also fills the activity field that every other helper reads. Rows are tapped through the
 * ExpandableListView's flat positions, and the check box or hint is read back from a freshly built
 * row. Each test then checks the stored setting, the row's display and the code that reads the
 * setting: the market watch, the chat manager, the ringtone picker, the locale or the trade
 * terminal.
 */
package net.drarefen.transaction.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.settings.SettingsFragment;
import net.drarefen.transaction.ui.trade.OneClickDisclaimerDialog;
import net.drarefen.ui.selected.MarketWatch;
import net.drarefen.ui.selected.SelectedExtView;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen of a phone, opened from the drawer: each row's setting is stored, the row
 * shows it, and what reads it follows.
 */
public class SettingsTest extends AppTestBase {

	/**
	 * Null until openSettings runs; list(), row() and the tests all depend on it being called
	 * first.
	 */
	private MainActivity activity;

	private void openSettings() {
		activity = startApp();
		connectDemo();
		openSection(activity, MainScreen.SETTINGS);
		idle();
		// The message names the fragment actually shown if it isn't the settings screen.
		assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof SettingsFragment);
	}

	private ExpandableListView list() {
		return (ExpandableListView) activity.findViewById(R.id.settings_list);
	}

	/** Taps the row: groups 0 quotes, 1 push notifications, 2 news. */
	private void clickRow(int group, int child) {
		ExpandableListView list = list();
		// Packed group/child positions become the flat index that performItemClick expects, e.g.
		// child 1 of group 1 comes after group 0's header and children and group 1's header.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Subtracting the first visible position turns the flat index into a child index of the
		// list's visible views.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		idle();
	}

	/** The row as the list shows it now. */
	private View row(int group, int child) {
		// A null convertView makes the adapter build a new row, so it reflects the current
		// setting, not a stale recycled view.
		return list().getExpandableListAdapter().getChildView(group, child, false, null, list());
	}

	private boolean checked(int group, int child) {
		return ((CheckBox) row(group, child).findViewById(R.id.check)).isChecked();
	}

	private String hint(int group, int child) {
		return ((TextView) row(group, child).findViewById(R.id.hint)).getText().toString();
	}

	/** Picks an item of the single-choice dialog the row opened. */
	private static void choose(int item) {
		ListView items = lastDialog().getListView();
		// getChildAt(item) assumes the chosen item is within the dialog's visible children, which
		// holds while the list starts at the top.
		items.performItemClick(items.getChildAt(item), item, item);
		idle();
	}

	@Test
	public void advancedViewShowsExtendedRowsInTheMarketWatch() {
		// Starting from mode 0 makes the advanced row unchecked, so one click must switch it on.
		Settings.putInt("MarketWatch.ViewMode", 0);
		openSettings();
		assertEquals(activity.getString(R.string.view_mode_advanced),
				((TextView) row(0, 0).findViewById(R.id.title)).getText().toString());
		assertFalse(checked(0, 0));
		clickRow(0, 0);
		assertEquals(1, Settings.getViewMode());
		assertTrue(checked(0, 0));
		clickView(R.id.bottom_bar_quotes);
		ListView rows = ((MarketWatch) activity.findViewById(R.id.selected_list)).getList();
		// The market watch fills its rows asynchronously, so the test waits before looking at the
		// first row.
		waitFor("market watch rows", () -> rows.getChildCount() > 0);
		assertTrue(rows.getChildAt(0).getClass().getName(), rows.getChildAt(0) instanceof SelectedExtView);
	}

	@Test
	public void orderSoundsAndNewsRowsToggleTheirSettings() {
		openSettings();
		// Current values are read first so the test only expects each one to flip, whatever the
		// starting state.
		boolean sound = Settings.getBoolean("Trade.Sound", true);
		boolean news = Settings.isNewsEnabled();
		clickRow(0, 1);
		clickRow(2, 0);
		assertEquals(!sound, Settings.getBoolean("Trade.Sound", true));
		assertEquals(!sound, checked(0, 1));
		assertEquals(!news, Settings.isNewsEnabled());
		assertEquals(!news, checked(2, 0));
	}

	@Test
	public void vibrationAndDownloadPolicyChoicesAreStoredAndShown() {
		openSettings();
		clickRow(1, 1);
		choose(0);
		// The default of 2 differs from the expected 0, so a missing value would fail the check.
		assertEquals(0, Settings.getInt("GCM.Vibration", 2));
		assertEquals(activity.getResources().getStringArray(R.array.vibration_modes)[0], hint(1, 1));
		clickRow(1, 3);
		choose(1);
		assertEquals(1, ChatManager.getDefault().getDownloadPolicy());
		assertEquals(activity.getResources().getStringArray(R.array.download_modes)[1], hint(1, 3));
	}

	@Test
	public void ringtonePickerResultIsStoredSilentWhenNoneIsPicked() {
		openSettings();
		clickRow(1, 2);
		Intent picker = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		// A result intent without a picked ringtone is stored as an empty string, which the row
		// shows as silent.
		Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("", Settings.getString("GCM.Sound", null));
		assertEquals(activity.getString(R.string.silent), hint(1, 2));
	}

	@Test
	public void languageChoiceIsAppliedAndTheMainScreenRestarted() {
		openSettings();
		clickRow(1, 4);
		choose(3); // German: entry 0 is the system language, then the supported locales
		assertEquals("de", Settings.getString("UI.Language", null));
		// The locale of the running activity's resources, not only the stored setting, has to
		// change.
		assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The hint names the language in its own tongue.
		assertEquals("Deutsch", hint(1, 4));
	}

	@Test
	public void oneClickTradingIsEnabledOnlyThroughTheDisclaimer() {
		openSettings();
		// Turns one-click trading off first, so the click must go through the disclaimer instead
		// of toggling directly.
		Terminal.current().oneClickTradingEnable(false);
		clickRow(0, 2);
		OneClickDisclaimerDialog disclaimer = (OneClickDisclaimerDialog) shown(activity);
		// Showing the disclaimer alone doesn't enable anything; only accepting it does.
		assertFalse(Terminal.current().isOneClickTradingEnable());
		View view = disclaimer.getView();
		((CheckBox) view.findViewById(R.id.accept_check)).performClick();
		view.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(Terminal.current().isOneClickTradingEnable());
		assertTrue(checked(0, 2));
		// Switching off again needs no disclaimer: the second click clears the setting and the
		// check box straight away.
		clickRow(0, 2);
		assertFalse(Terminal.current().isOneClickTradingEnable());
		assertFalse(checked(0, 2));
	}
}

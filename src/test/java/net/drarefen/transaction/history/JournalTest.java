/*
 * Checks the phone journal screen. It shows today's log with its tabs turned into spaces, and a
 * popup list of days loads an earlier day's file and shows that day in the subtitle. The earlier
 * file is written straight into the log directory before the app starts, so the day list holds
 * exactly two entries, with today first.
 */
package net.drarefen.transaction.history;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.journal.JournalFragment;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The journal on a phone: the day's log, then an earlier day's log picked from the list of days.
 */
public class JournalTest extends AppTestBase {

	@Test
	public void journalShowsTheDaysLogAndAnEarlierDayOnRequest() throws IOException {
		// The file is named for the earlier day with a .log suffix, and its one line uses a tab
		// between the time and the category, like the app's own lines.
		try (FileOutputStream out = new FileOutputStream(new File(Journal.getLogPath(), "20240102.log"))) {
			out.write("09:15:00.000\tTerminal: an earlier day\n".getBytes(StandardCharsets.UTF_8));
		}
		MainActivity activity = startApp();
		connectDemo();
		Journal.add("Test", "line of the day");
		openSection(activity, MainScreen.JOURNAL);
		JournalFragment fragment = (JournalFragment) shown(activity);
		TextView log = (TextView) fragment.getView().findViewById(R.id.log_view);
		TextView subtitle = (TextView) activity.findViewById(R.id.actionbar_subtitle);
		assertTrue(log.getText().toString(), log.getText().toString().contains(" Test: line of the day\n"));
		// No tab survives in the shown text.
		assertFalse(log.getText().toString().contains("\t"));
		assertEquals(activity.getString(R.string.today), subtitle.getText().toString());

		clickView(R.id.show_logs_list);
		PopupWindow popup = latestPopup();
		ListView days = (ListView) popup.getContentView();
		assertEquals(2, days.getAdapter().getCount());
		TextView today = (TextView) days.getAdapter().getView(0, null, days).findViewById(R.id.title);
		TextView earlier = (TextView) days.getAdapter().getView(1, null, days).findViewById(R.id.title);
		assertEquals(activity.getString(R.string.today), today.getText().toString());
		// The earlier day is shown as a formatted date rather than the file name, so only its
		// ending, the day and year, is matched.
		assertTrue(earlier.getText().toString(), earlier.getText().toString().endsWith(" 2, 2024"));
		// The row view is built from the adapter, with the position doubling as the id.
		days.performItemClick(days.getAdapter().getView(1, null, days), 1, 1);
		idle();

		// The earlier file's text replaces today's entirely, with its tab again shown as a space,
		// and the subtitle takes the same title as the popup row.
		assertEquals("09:15:00.000 Terminal: an earlier day\n", log.getText().toString());
		assertEquals(earlier.getText().toString(), subtitle.getText().toString());
	}
}

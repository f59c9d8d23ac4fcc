package net.drarefen.transaction.history;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;

import unnamed.DrawerAdapter;

/**
 * Opens the journal from the phone's drawer with a line logged today. The app keeps its journal
 * fragment for the process while each test gets fresh files, so each class holds one journal test.
 */
final class JournalScreen {

	private JournalScreen() {
	}

	/** Logs a line and taps the drawer's journal item; the caller then idles the main looper. */
	static void open(Activity activity) {
		Journal.add("Test", "line of the day");
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter adapter = drawer.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((DrawerAdapter.MenuItem2) adapter.getItem(i)).section == MainScreen.JOURNAL) {
				drawer.performItemClick(adapter.getView(i, null, drawer), i, i);
				break;
			}
		}
	}
}

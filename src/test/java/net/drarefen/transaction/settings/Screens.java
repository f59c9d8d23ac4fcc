package net.drarefen.transaction.settings;

import android.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;

import unnamed.DrawerAdapter;

/** Opens screens as the user does, from the drawer of a phone. */
final class Screens {

	private Screens() {
	}

	static Fragment shown(MainActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content);
	}

	/** Taps the drawer item of the section. */
	static void openFromDrawer(MainActivity activity, MainScreen section) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter adapter = drawer.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DrawerAdapter.MenuItem2 && ((DrawerAdapter.MenuItem2) item).section == section) {
				drawer.performItemClick(adapter.getView(i, null, drawer), i, i);
				return;
			}
		}
		throw new AssertionError("no drawer item " + section);
	}
}

/*
 * Tests deletion in the news list. The first Delete tap shows the row checkboxes, tapping a row
 * checks it, and a second Delete tap removes the checked items from the list and from the
 * terminal's news total. A second round uses Select all to empty the list, after which the
 * empty-list icon must be visible.
 */
package net.drarefen.transaction.news;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Multi-select delete in the news list; it empties the news, so it has a class of its own. */
public class NewsSelectDeleteTest extends AppTestBase {

	@Test
	public void selectedItemIsDeletedAndSelectAllEmptiesTheList() {
		MainActivity activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_news);
		ListView list = activity.findViewById(R.id.content_list);
		assertEquals(3, list.getCount());

		// Each round takes two Delete taps: one to enter selection, one to delete what is checked.
		tapMenu(activity, R.string.delete);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete_checkbox).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		idle();
		tapMenu(activity, R.string.delete);
		assertEquals(2, list.getCount());
		assertEquals("Gold extends its rally", ((TextView) list.getChildAt(0).findViewById(R.id.message)).getText().toString());
		// The terminal's own total is checked as well, so the items are gone from the terminal and
		// not only from the adapter.
		assertEquals(2, Terminal.current().newsTotal());

		tapMenu(activity, R.string.delete);
		tapMenu(activity, R.string.select_all);
		tapMenu(activity, R.string.delete);
		assertEquals(0, Terminal.current().newsTotal());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_icon).getVisibility());
	}
}

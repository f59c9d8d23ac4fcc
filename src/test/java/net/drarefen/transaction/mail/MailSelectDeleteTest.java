/*
 * Exercises multi-select deletion in the mail list. The first tap on the delete menu item enters
 * selection mode and shows a checkbox on each row; row clicks then toggle those checkboxes, and a
 * second tap deletes the checked threads. The test removes two of the three threads, then empties
 * the mailbox with select-all. It checks both the list views and
 * Terminal.current().mailViewTotal().
 */
package net.drarefen.transaction.mail;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Multi-select delete in the mail list; it empties the mailbox, so it has a class of its own. */
public class MailSelectDeleteTest extends AppTestBase {

	@Test
	public void selectedThreadsAreDeletedAndSelectAllEmptiesTheMailbox() {
		MainActivity activity = startApp();
		connectDemo();
		openSection(activity, MainScreen.MAIL_LIST);
		ListView list = activity.findViewById(R.id.content_list);
		assertEquals(3, list.getCount());

		tapMenu(activity, R.string.delete);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete_checkbox).getVisibility());
		// Rows 0 and 2 are checked and row 1 is left, so after deletion only "Your account
		// statement" remains.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
		idle();
		assertEquals(true, ((CheckBox) list.getChildAt(2).findViewById(R.id.delete_checkbox)).isChecked());
		assertEquals(false, ((CheckBox) list.getChildAt(1).findViewById(R.id.delete_checkbox)).isChecked());
		tapMenu(activity, R.string.delete);
		assertEquals(1, list.getCount());
		assertEquals("Your account statement", ((TextView) list.getChildAt(0).findViewById(R.id.last_message)).getText().toString());
		assertEquals(1, Terminal.current().mailViewTotal());

		// Delete, select all, delete again removes the last thread; an empty mailbox hides the
		// list and shows the empty icon.
		tapMenu(activity, R.string.delete);
		tapMenu(activity, R.string.select_all);
		tapMenu(activity, R.string.delete);
		assertEquals(0, Terminal.current().mailViewTotal());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_icon).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}
}

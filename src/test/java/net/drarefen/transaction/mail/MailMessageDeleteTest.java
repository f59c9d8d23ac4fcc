/*
 * Deletes single messages of a thread through the long-press menu on a message header. The test
 * first removes the first message of a three-message thread and checks that the thread stays open
 * with the next message first. It then removes the only message of the second thread, which closes
 * the thread view and leaves two threads in the list. deleteFromHeader runs the long press, checks
 * that the menu's first item is Delete and chooses it.
 */
package net.drarefen.transaction.mail;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.mail.MailListFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Deleting one message of a thread from its header; it deletes mail, so it has a class of its own. */
public class MailMessageDeleteTest extends AppTestBase {

	private static void deleteFromHeader(ListView messages, int row) {
		// A long press on the row's title opens a list dialog; its first item must be Delete, and
		// clicking it removes that message.
		messages.getChildAt(row).findViewById(R.id.title).performLongClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Delete", dialog.getListView().getAdapter().getItem(0).toString());
		Shadows.shadowOf(dialog).clickOnItem(0);
		idle();
	}

	@Test
	public void deletedMessageLeavesTheThreadAndTheLastOneClosesIt() {
		MainActivity activity = startApp();
		connectDemo();
		openSection(activity, MainScreen.MAIL_LIST);
		ListView list = activity.findViewById(R.id.content_list);
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		idle();
		ListView messages = shown(activity).getView().findViewById(R.id.content_list);
		deleteFromHeader(messages, 0);
		assertEquals(3, Terminal.current().mailViewTotal(6));
		// The second message now heads the thread, and the collapsed marker counts the one message
		// still hidden.
		assertEquals("Re: Withdrawal request", ((TextView) messages.getChildAt(0).findViewById(R.id.subject)).getText().toString());
		assertEquals("Show 1 more messages", ((TextView) messages.getChildAt(1).findViewById(R.id.button_expand)).getText().toString());

		// Returns to the list to open the second thread, whose only message is deleted next.
		activity.onBackPressed();
		idle();
		list = activity.findViewById(R.id.content_list);
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		idle();
		messages = shown(activity).getView().findViewById(R.id.content_list);
		deleteFromHeader(messages, 0);
		// Without messages the thread closes and the list is shown again.
		assertTrue(shown(activity) instanceof MailListFragment);
		// Closing the thread shows the list again with one thread fewer than the three it started
		// with.
		assertEquals(2, ((ListView) activity.findViewById(R.id.content_list)).getCount());
	}
}

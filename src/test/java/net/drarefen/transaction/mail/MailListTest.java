/*
 * Checks the mail list of the demo account: its order, senders, subjects, dates and avatars, and
 * the bold type that marks unread threads. It then checks that opening one thread and returning
 * clears that thread's bold type only. assertRow reads one row's texts and type styles. Opening a
 * thread changes read flags for the rest of the run, so this test sits in a class of its own.
 */
package net.drarefen.transaction.mail;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.AvatarFactory;
import net.drarefen.transaction.ui.mail.MailFragment;
import net.drarefen.transaction.ui.mail.MailListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The mail list; its read flags change once a mail is opened, so it has a class of its own. */
public class MailListTest extends AppTestBase {

	@Test
	public void listShowsThreadsNewestFirstUnreadInBoldAndReadAfterOpening() {
		MainActivity activity = startApp();
		connectDemo();
		openSection(activity, MainScreen.MAIL_LIST);
		ListView list = activity.findViewById(R.id.content_list);
		// The demo mailbox holds three threads, newest first.
		assertEquals(3, list.getCount());
		assertRow(list, 0, "Support Desk", "Re[3]: Withdrawal request", "12 Apr 2024", true);
		assertRow(list, 1, "Support Desk", "Your account statement", "11 Apr 2024", true);
		assertRow(list, 2, "Trading Platform", "Welcome to the trading platform", "10 Apr 2024", true);
		// The Support Desk row uses a letter avatar, while the Trading Platform row uses the list
		// fragment's own avatar drawable.
		assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() instanceof AvatarFactory.LetterAvatarDrawable);
		assertTrue(((ImageView) list.getChildAt(2).findViewById(R.id.icon)).getDrawable() instanceof MailListFragment.AvatarDrawable);

		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		idle();
		assertTrue(shown(activity) instanceof MailFragment);
		activity.onBackPressed();
		idle();
		// Looked up again because the list is shown anew after returning from the thread.
		list = activity.findViewById(R.id.content_list);
		assertRow(list, 1, "Support Desk", "Your account statement", "11 Apr 2024", false);
		// Only the opened thread turns to normal type; the other row is still bold.
		assertRow(list, 0, "Support Desk", "Re[3]: Withdrawal request", "12 Apr 2024", true);
	}

	private static void assertRow(ListView list, int position, String from, String subject, String time, boolean bold) {
		// getChildAt counts visible children, so the adapter position is shifted by the first
		// visible one; position 2 with the first visible row at 1 is child 1.
		android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
		TextView name = row.findViewById(R.id.name);
		TextView last = row.findViewById(R.id.last_message);
		assertEquals(from, name.getText().toString());
		assertEquals(subject, last.getText().toString());
		assertEquals(time, ((TextView) row.findViewById(R.id.time)).getText().toString());
		int style = bold ? Typeface.BOLD : Typeface.NORMAL;
		// A view with no typeface set counts as normal type.
		assertEquals(style, name.getTypeface() == null ? Typeface.NORMAL : name.getTypeface().getStyle());
		assertEquals(style, last.getTypeface() == null ? Typeface.NORMAL : last.getTypeface().getStyle());
	}
}

/*
 * Simulates another app sharing a link: a plain-text ACTION_SEND with a subject reaches the
 * running MainActivity. The activity must show ShareDialogFragment with the subject and a list of
 * chats. Tapping a chat opens it and posts the shared text as its newest message. The test signs
 * in first so there are chats to choose from.
 */
package net.drarefen.transaction.chat;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatFragment;
import net.drarefen.transaction.ui.chat.ShareDialogFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing text from another app into a chat: ACTION_SEND delivered to MainActivity. */
public class ChatShareTest extends ChatTestBase {

	@Test
	public void sharedTextIsPostedIntoTheChosenChat() {
		MainActivity activity = startApp();
		signIn(activity);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "https://example.com/eurusd-outlook")
				.putExtra(Intent.EXTRA_SUBJECT, "EURUSD outlook");
		// newIntent delivers the share to the activity that is already running.
		controller.newIntent(send);
		idle();

		ShareDialogFragment share = added(activity, ShareDialogFragment.class);
		// The null check comes first, so a missing dialog fails the assertion instead of throwing.
		assertTrue(share != null && ((DialogFragment) share).getDialog().isShowing());
		View root = share.getView();
		assertEquals("EURUSD outlook", ((TextView) root.findViewById(R.id.subject)).getText().toString());
		ListView chats = root.findViewById(R.id.chats);
		tapRow(chats, "Alice Trader");

		Fragment chat = shownRight(activity);
		assertTrue(chat instanceof ChatFragment);
		long id = chat.getArguments().getLong("chat_id");
		ChatManager manager = ChatManager.getDefault();
		ChatDialog dialog = manager.getDialogById(id);
		assertEquals("Alice Trader", dialog.displayText());
		// Messages are read by index, so count minus one is the newest, and its payload is
		// expected to be EXTRA_TEXT alone, without the subject.
		ChatMessage last = manager.getMessage(id, (int) manager.getMessagesCount(id) - 1);
		assertEquals("https://example.com/eurusd-outlook", last.payload);
	}
}

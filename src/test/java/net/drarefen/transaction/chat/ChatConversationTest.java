/*
 * Drives a chat conversation opened by tapping a dialog row after signing in, and checks the
 * message list against ChatManager's state. openChat sets activity and returns the ChatFragment
 * shown on the right. The other helpers work on that fragment's message list, whose last item is
 * the newest message. Attachments are fed in by answering the picker's activity-for-result request
 * with a file URI; the files live in a TemporaryFolder that JUnit creates and deletes around each
 * test.
 */
package net.drarefen.transaction.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatFileMessageView;
import net.drarefen.transaction.ui.chat.ChatFragment;
import net.drarefen.transaction.ui.chat.ChatImageMessageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A conversation opened from the dialog list: send, delete, load more, mark read, files. */
public class ChatConversationTest extends ChatTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;

	private ChatFragment openChat(String name) {
		activity = startApp();
		signIn(activity);
		// The dialog is chosen by matching its row text in the dialog list.
		tapRow(activity.findViewById(R.id.content_list), name);
		Fragment shown = shownRight(activity);
		assertTrue(shown instanceof ChatFragment);
		return (ChatFragment) shown;
	}

	private static ListView messages(Fragment chat) {
		return chat.getView().findViewById(R.id.content_list);
	}

	private static ChatMessage last(ListView list) {
		return (ChatMessage) list.getItemAtPosition(list.getCount() - 1);
	}

	private static void send(Fragment chat, String text) {
		type(chat, R.id.chat_input, text);
		click(chat, R.id.chat_send);
	}

	@Test
	public void openingMarksReadAndSendPostsTheText() {
		ChatFragment chat = openChat("Alice Trader");
		// Opening the conversation must already have set the dialog's unread count to 0.
		long id = chat.getArguments().getLong("chat_id");
		assertEquals(0, ChatManager.getDefault().getDialogById(id).unreadCount);
		ListView list = messages(chat);
		int count = list.getCount();

		// The spaces around the text are trimmed before it is sent, the input is cleared
		// afterwards, and the message's author is the current user; a text of only spaces adds no
		// message.
		send(chat, "  Hi Alice  ");
		assertEquals(count + 1, list.getCount());
		assertEquals("Hi Alice", last(list).payload);
		assertEquals(ChatManager.getDefault().getCurrentUserId(), last(list).author);
		assertEquals("", text(chat, R.id.chat_input));

		send(chat, "   ");
		assertEquals(count + 1, list.getCount());
	}

	@Test
	public void longPressDeletesAMessageAfterConfirmation() {
		ChatFragment chat = openChat("Alice Trader");
		ListView list = messages(chat);
		send(chat, "Wrong chat, sorry");
		int count = list.getCount();
		int row = count - 1;
		// The long-click listener is called directly with a null view. The positive button of the
		// confirmation removes the message just sent, so the count drops by one and the last
		// payload changes.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getItemIdAtPosition(row));
		idle();
		AlertDialog confirm = lastDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(count - 1, list.getCount());
		assertFalse("Wrong chat, sorry".equals(last(list).payload));
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessages() {
		ChatFragment chat = openChat("Market Talk");
		ListView list = messages(chat);
		// The conversation opens with 21 items, the first of view type 4; selecting position 0
		// loads two older messages, and the oldest becomes item 0.
		assertEquals(21, list.getCount());
		assertEquals(4, list.getAdapter().getItemViewType(0));
		list.setSelection(0);
		idle();
		assertEquals(23, list.getCount());
		assertEquals("Good morning, traders.", ((ChatMessage) list.getItemAtPosition(0)).payload);
	}

	/** Attaches a file of the content through the chat's picker and returns the last row. */
	private View attach(ChatFragment chat, String name, byte[] content) throws Exception {
		File file = folder.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		// The file is written first; the attach button's started intent is then answered with
		// RESULT_OK and the file's URI, as a system picker would answer it.
		click(chat, R.id.chat_attach);
		Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		ListView list = messages(chat);
		// The list is scrolled to the end before the row is read. The last item's view is child
		// count − 1 − first visible position; for example, item 20 with item 15 first visible is
		// child 5.
		list.setSelection(list.getCount() - 1);
		idle();
		return list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
	}

	@Test
	public void attachedPictureShowsAsAPicture() throws Exception {
		ChatFragment chat = openChat("Alice Trader");
		// The decoded bytes are posted under a .png name, and the row must become a
		// ChatImageMessageView whose preview has a drawable.
		View row = attach(chat, "chart.png", Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEklEQVR4nGP4v5kBK8IuOmglAKT+bIGMt8yrAAAAAElFTkSuQmCC"));
		assertTrue(row instanceof ChatImageMessageView);
		assertNotNull(((ImageView) row.findViewById(R.id.preview)).getDrawable());
	}

	@Test
	public void attachedFileIsPostedAndDownloadedWithProgress() throws Exception {
		ChatFragment chat = openChat("Alice Trader");
		// 150 KiB of zero bytes are posted as a plain file. The message keeps the file name as
		// payload and the exact byte count as fileSize, and starts out not downloaded.
		View row = attach(chat, "report.txt", new byte[150 * 1024]);
		ChatMessage sent = last(messages(chat));
		assertTrue(sent.isFile());
		assertEquals("report.txt", sent.payload);
		assertEquals(150 * 1024, sent.fileSize);
		assertTrue(row instanceof ChatFileMessageView);
		assertFalse(sent.isDownloaded(activity));

		// Write permission is granted before the file-state view is tapped. waitFor then polls
		// until getFileState is below 0 and the file counts as downloaded.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		row.findViewById(R.id.file_state).performClick();
		waitFor("downloaded", () -> ChatManager.getDefault().getFileState(sent.id) < 0 && sent.isDownloaded(activity));
		// The size label must equal formatShortFileSize of the message's byte count.
		assertEquals(android.text.format.Formatter.formatShortFileSize(activity, sent.fileSize),
				((TextView) row.findViewById(R.id.file_size)).getText().toString());
	}
}

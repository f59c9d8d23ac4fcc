/*
 * Tests composing a new mail, replying in a thread, and the size and count limits on attachments.
 * openCompose and openReply start the app on demand and return the send screen. attach answers the
 * document picker with a file made by file(), so the limits are reached through the normal picker
 * path. Each result is read back from Terminal.current(): thread counts, the sent message, its
 * HTML text and its attachments.
 */
package net.drarefen.transaction.mail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.MailAddress;
import net.drarefen.transaction.types.MailAttachment;
import net.drarefen.transaction.types.MailMessage;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.mail.MailFragment;
import net.drarefen.transaction.ui.mail.MailListFragment;
import net.drarefen.transaction.ui.mail.SendMailFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Shadows;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Composing, replying and the attachment limits. */
public class MailSendTest extends AppTestBase {

	/**
	 * Gives each test a fresh directory for the files it attaches; JUnit deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by openCompose, or by openReply when it is still null, so a second reply in the same
	 * test reuses the running app.
	 */
	private MainActivity activity;

	private SendMailFragment openCompose() {
		activity = startApp();
		connectDemo();
		openSection(activity, MainScreen.MAIL_LIST);
		tapMenu(activity, R.string.mail_create);
		Fragment shown = shown(activity);
		assertTrue(shown instanceof SendMailFragment);
		return (SendMailFragment) shown;
	}

	/** Opens the thread whose last message has the subject and taps Reply. */
	private SendMailFragment openReply(String subject) {
		if (activity == null) {
			activity = startApp();
			connectDemo();
		}
		// The mail list is opened each time, so a second reply also starts from the list.
		openSection(activity, MainScreen.MAIL_LIST);
		ListView list = activity.findViewById(R.id.content_list);
		// Clicks every row whose last message has that subject; the tests use subjects that appear
		// once.
		for (int row = 0; row < list.getCount(); row++)
			if (((MailMessage) list.getItemAtPosition(row)).subject.equals(subject))
				list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		idle();
		tapMenu(activity, R.string.mail_reply);
		return (SendMailFragment) shown(activity);
	}

	private static String typed(Fragment fragment, int id) {
		return ((EditText) fragment.getView().findViewById(id)).getText().toString();
	}

	/** Taps Attach and answers the document picker with the file. */
	private void attach(File file) {
		tapMenu(activity, R.string.mail_attach);
		// Attach starts the system document picker for a result; the test takes that request and
		// returns the file's URI as if a user had picked it.
		Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private File file(String name, long size) throws Exception {
		File file = folder.newFile(name);
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
			// setLength gives the file an exact size without writing data, so the tests can hit
			// MAX_FILE_SIZE exactly and one byte over.
			data.setLength(size);
		}
		return file;
	}

	@Test
	public void newMessageIsSentAsEscapedHtmlToTheChosenAddress() {
		SendMailFragment compose = openCompose();
		Spinner to = compose.getView().findViewById(R.id.param_send_to);
		assertTrue(to.isEnabled());
		assertEquals("Support Desk", ((MailAddress) to.getSelectedItem()).name);
		// Send stays disabled until both the subject and the text are filled in.
		assertFalse(menuButton(activity, R.string.mail_send).isEnabled());
		type(compose, R.id.param_subject, "Deposit");
		type(compose, R.id.param_text, "1 < 2 & 3\nok");
		assertTrue(menuButton(activity, R.string.mail_send).isEnabled());
		int threads = Terminal.current().mailViewTotal();
		tapMenu(activity, R.string.mail_send);

		assertTrue(shown(activity) instanceof MailListFragment);
		assertEquals(threads + 1, Terminal.current().mailViewTotal());
		MailMessage sent = Terminal.current().mailViewGet(0);
		assertEquals("Deposit", sent.subject);
		// The default recipient, Support Desk, has id 1; replyNumbersTheSubject… sees the same id
		// on its locked sender.
		assertEquals(1, sent.toId);
		// The text is HTML-escaped (< becomes &lt;, & becomes &amp;), its newline becomes
		// &#13;&#10;, and it is wrapped in a pre-wrap PRE element.
		assertEquals("<HTML><BODY><PRE style=\"white-space:pre-wrap;\">1 &lt; 2 &amp; 3&#13;&#10;ok</PRE></BODY></HTML>",
				Terminal.current().mailViewGetText(sent.id));
	}

	@Test
	public void replyNumbersTheSubjectLocksTheSenderAndJoinsTheThread() {
		SendMailFragment reply = openReply("Re[3]: Withdrawal request");
		// An existing Re[3] becomes Re[4]; a subject without a number gets "Re: " instead, as the
		// next reply shows.
		assertEquals("Re[4]: Withdrawal request", typed(reply, R.id.param_subject));
		// Two back presses leave the reply screen and then the thread.
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();

		reply = openReply("Your account statement");
		assertEquals("Re: Your account statement", typed(reply, R.id.param_subject));
		Spinner to = reply.getView().findViewById(R.id.param_send_to);
		// In a reply the recipient is fixed to the thread's sender, so the spinner is disabled.
		assertFalse(to.isEnabled());
		assertEquals(1, ((MailAddress) to.getSelectedItem()).id);
		// The MailId argument is the thread the reply joins; after sending, that thread holds two
		// messages and its view is shown instead of the list.
		long thread = reply.getArguments().getLong("MailId");
		type(reply, R.id.param_text, "Thank you");
		tapMenu(activity, R.string.mail_send);

		Fragment shown = shown(activity);
		assertTrue(shown instanceof MailFragment);
		assertEquals(2, Terminal.current().mailViewTotal(thread));
		assertEquals(2, ((ListView) shown.getView().findViewById(R.id.content_list)).getCount());
	}

	@Test
	public void oversizeFileAndSixthFileAreRefused() throws Exception {
		SendMailFragment compose = openCompose();
		ViewGroup attached = compose.getView().findViewById(R.id.attachments);
		// One byte over the limit is refused with a toast and nothing is attached; a file of
		// exactly MAX_FILE_SIZE is accepted next.
		attach(file("big.bin", MailAttachment.MAX_FILE_SIZE + 1));
		assertEquals(0, attached.getChildCount());
		assertTrue(lastToast().startsWith("The attachment is too large"));

		attach(file("limit.bin", MailAttachment.MAX_FILE_SIZE));
		for (int i = 2; i <= 5; i++)
			attach(file("note" + i + ".txt", 10));
		assertEquals(5, attached.getChildCount());
		// After five files the attach item is disabled, so a sixth file cannot be picked.
		assertFalse(menuButton(activity, R.string.mail_attach).isEnabled());

		type(compose, R.id.param_subject, "Files");
		type(compose, R.id.param_text, "Five files");
		tapMenu(activity, R.string.mail_send);
		List<MailAttachment> sent = new ArrayList<>();
		// mailViewGet(0) is the newest thread, here the mail just sent; its attachments keep the
		// order in which they were added.
		Terminal.current().mailViewGetAttachments(Terminal.current().mailViewGet(0).id, sent);
		assertEquals(5, sent.size());
		assertEquals("limit.bin", sent.get(0).getShortName());
		assertEquals(MailAttachment.MAX_FILE_SIZE, sent.get(0).getSize());
	}
}

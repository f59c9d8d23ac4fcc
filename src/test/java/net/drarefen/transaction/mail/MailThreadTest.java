/*
 * Tests reading mail threads: which messages show collapsed or expanded, the bodies handed to each
 * message's WebView, template tags in the text, and attachments. openThread opens a row of the
 * mail list and returns the thread's message list. body waits until the row's WebView exists and
 * has been loaded, then returns the loaded data. One test calls MhtmlParser directly on
 * quoted-printable and 7bit HTML parts. The last test opens an attachment from the cache and saves
 * it once the storage permission is granted.
 */
package net.drarefen.transaction.mail;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.MhtmlParser;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.mail.AttachView;
import net.drarefen.transaction.ui.mail.MailFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading a thread: collapsed and expanded messages, bodies, template tags, attachments. */
public class MailThreadTest extends AppTestBase {

	/**
	 * Set by openThread; the attachment test uses it for the cache directory and for checking
	 * started activities and permissions.
	 */
	private MainActivity activity;

	/** Opens the mail list from the drawer and taps the row; returns the thread's message list. */
	private ListView openThread(int row) {
		activity = startApp();
		connectDemo();
		openSection(activity, MainScreen.MAIL_LIST);
		ListView list = activity.findViewById(R.id.content_list);
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		idle();
		Fragment shown = shown(activity);
		assertTrue(shown instanceof MailFragment);
		return shown.getView().findViewById(R.id.content_list);
	}

	/** The body that the message row's web view was given, once it is rendered. */
	private static String body(ListView messages, int row) {
		ViewGroup holder = messages.getChildAt(row).findViewById(R.id.web_view_holder);
		// The WebView is added to the holder later, so waitFor polls until it exists and then
		// until loadDataWithBaseURL has been called.
		waitFor("web view of row " + row, () -> holder.getChildCount() == 1);
		ShadowWebView web = Shadows.shadowOf((WebView) holder.getChildAt(0));
		waitFor("body of row " + row, () -> web.getLastLoadDataWithBaseURL() != null);
		return web.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void threadShowsFirstAndLastCollapsedThenEveryMessageWithItsBody() {
		ListView messages = openThread(0);
		// A thread shows its first message, a collapse button and its last message, so a
		// four-message thread starts as three rows.
		assertEquals(3, messages.getCount());
		assertEquals("Withdrawal request", text(messages.getChildAt(0), R.id.subject));
		assertEquals("12.04 08:00", text(messages.getChildAt(0), R.id.time));
		assertEquals("Show 2 more messages", text(messages.getChildAt(1), R.id.button_expand));
		assertEquals("Re[3]: Withdrawal request", text(messages.getChildAt(2), R.id.subject));
		// A fragment of HTML is wrapped into a page; a whole page is shown as it is.
		assertTrue(body(messages, 0).contains("<DIV><p>We have received your withdrawal request.</p></DIV>"));
		assertTrue(body(messages, 2).startsWith("<html><body><p>Please confirm"));

		// Expanding replaces the button with the two hidden messages, giving four rows.
		messages.getChildAt(1).findViewById(R.id.button_expand).performClick();
		idle();
		assertEquals(4, messages.getCount());
		assertEquals("Re: Withdrawal request", text(messages.getChildAt(1), R.id.subject));
		// Messages revealed by expanding start folded, with their content hidden; tapping a title
		// opens the message.
		assertEquals(View.GONE, messages.getChildAt(1).findViewById(R.id.content_panel).getVisibility());
		messages.getChildAt(1).findViewById(R.id.title).performClick();
		messages.getChildAt(2).findViewById(R.id.title).performClick();
		idle();
		// The MHTML body goes through MhtmlParser, plain text is put in a page.
		assertTrue(body(messages, 1).contains("<p>Your request is being processed.</p>"));
		assertTrue(body(messages, 2).contains("<DIV>The funds have been sent.</DIV>"));
		assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.content_panel).getVisibility());
	}

	@Test
	public void quotedPrintableAndSevenBitHtmlPartsAreDecoded() {
		// A multipart/related header with one text/html part; each case appends its transfer
		// encoding and body.
		String head = "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"b\"\r\n\r\n--b\r\n"
				+ "Content-Type: text/html; charset=\"utf-8\"\r\nContent-Transfer-Encoding: ";
		String dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir() + "/";
		// "=3D" decodes to "=" and the soft break "=\r\n" joins "1.10" and "00" into "1.1000"; the
		// decoded text ends in a newline, while the 7bit part comes back unchanged with none.
		assertEquals("<p>Price = 1.1000</p>\n", new MhtmlParser().convert(head + "quoted-printable\r\n\r\n<p>Price =3D 1.10=\r\n00</p>\r\n--b--\r\n", dir));
		assertEquals("<p>Hello</p>", new MhtmlParser().convert(head + "7bit\r\n\r\n<p>Hello</p>\r\n--b--\r\n", dir));
	}

	@Test
	public void templateTagsAreFilledFromTheAccountAndAttachmentsListed() {
		ListView messages = openThread(1);
		assertEquals(1, messages.getCount());
		String body = body(messages, 0);
		// The tags are filled from the demo account: the user's name, login 1001, balance and
		// leverage.
		assertTrue(body, body.contains("<p>Dear Demo User,</p><p>the statement of account 1001 is attached. Balance: 10 000.00 USD, leverage 1:100.</p>"));
		ViewGroup attachments = messages.getChildAt(0).findViewById(R.id.attachments);
		assertEquals(2, attachments.getChildCount());
		assertEquals("statement.txt", text(attachments.getChildAt(0), R.id.file_name));
		assertEquals("chart.png", text(attachments.getChildAt(1), R.id.file_name));
	}

	@Test
	public void attachmentIsOpenedFromTheCacheAndSavedOnceStorageIsAllowed() throws Exception {
		ListView messages = openThread(1);
		// Waits for the message to finish rendering before its attachment views are used.
		body(messages, 0);
		AttachView statement = (AttachView) ((ViewGroup) messages.getChildAt(0).findViewById(R.id.attachments)).getChildAt(0);

		// Opening writes the attachment to attaches/ in the cache directory and starts a VIEW
		// intent whose URI ends in the file name.
		statement.performClick();
		idle();
		File cached = new File(activity.getCacheDir(), "attaches/statement.txt");
		assertTrue(new String(Files.readAllBytes(cached.toPath())).startsWith("Account statement\r\nLogin: 1001"));
		Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().toString().endsWith("statement.txt"));

		// Saving waits for the storage permission and goes on when the user grants it.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "statement.txt");
		// Removes a file left by an earlier run, so the existence checks below start from nothing.
		saved.delete();
		statement.findViewById(R.id.action).performClick();
		idle();
		// Without the permission nothing is saved; the request carries the save request code.
		assertTrue(!saved.exists());
		assertEquals(R.id.permission_attachment_save, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
		// Grants the permission and then delivers the result by hand, which lets the pending save
		// finish; the saved copy matches the cached file's length.
		Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(R.id.permission_attachment_save,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
		assertEquals(cached.length(), saved.length());
	}
}

/*
 * Walks the send-log flow on a phone: writes a journal line, opens the journal section, presses
 * send, types a description and presses Done. It then follows the chooser intent to the mail
 * intent inside it and reads the attachment back through the content resolver. This proves the
 * file the URI points to holds the line just written, and it finally checks that the journal
 * screen is shown again.
 */
package net.drarefen.transaction.history;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.journal.JournalFragment;
import net.drarefen.transaction.ui.journal.SendDescriptionFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sending the journal from a phone: a description of at least 20 characters, then a mail with
 * the day's log attached through the FileProvider.
 */
public class JournalSendTest extends AppTestBase {

	@Test
	public void sendLogMailsTheDescriptionWithTheLogAttached() throws IOException {
		MainActivity activity = startApp();
		connectDemo();
		Journal.add("Test", "line of the day");
		openSection(activity, MainScreen.JOURNAL);
		clickView(R.id.send_log);
		SendDescriptionFragment send = (SendDescriptionFragment) shown(activity);
		EditText description = (EditText) send.getView().findViewById(R.id.problem_description);
		// The hint carries the minimum length of 20 as a format argument.
		assertEquals(activity.getString(R.string.log_describe_problem, 20), description.getHint().toString());

		// "Nineteen characters" is 19 characters, one under the minimum, so Done stays disabled;
		// "Twenty characters!!!" is exactly 20 and enables it.
		description.setText("Nineteen characters");
		idle();
		assertFalse(activity.findViewById(R.id.description_done).isEnabled());
		description.setText("Twenty characters!!!");
		idle();
		assertTrue(activity.findViewById(R.id.description_done).isEnabled());

		clickView(R.id.description_done);
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Twenty characters!!!"));
		// The subject ends with the login and the server joined by a dash, taken from the base
		// class constants.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(LOGIN + "-" + SERVER));
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", log.getScheme());
		// The attachment is a content URI whose authority is the app's package name, so it is
		// served through the provider rather than as a file path.
		assertEquals("net.drarefen.transaction", log.getAuthority());
		try (InputStream in = activity.getContentResolver().openInputStream(log)) {
			String attached = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The file keeps the tab between the time and the category, which the journal screen
			// shows as a space.
			assertTrue(attached, attached.contains("\tTest: line of the day\n"));
		}
		assertTrue(shown(activity) instanceof JournalFragment);
	}
}

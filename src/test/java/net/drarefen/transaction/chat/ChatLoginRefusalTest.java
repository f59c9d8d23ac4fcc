/*
 * Drives the chat sign-in form into each kind of refusal and reads the hint under the field that
 * caused it. The first test covers the form's own checks on empty and malformed fields plus a
 * wrong password. The second injects failure statuses straight onto event 1020 through
 * Publisher.pumpMessage, with no typing at all. Both rely on the form staying open after every
 * refusal, so one login fragment serves all steps.
 */
package net.drarefen.transaction.chat;

import android.app.AlertDialog;
import android.app.Fragment;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;
import net.drarefen.ui.Publisher;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sign-in refusals: the validators' checks and the engine's failure status codes on event 1020. */
public class ChatLoginRefusalTest extends ChatTestBase {

	/**
	 * Every check below reads this form's hints, so the test fails here if the chat tab shows
	 * anything else.
	 */
	private Fragment openLogin(MainActivity activity) {
		openChatTab(activity);
		Fragment login = shown(activity);
		assertTrue(login instanceof ChatLoginDialog);
		return login;
	}

	@Test
	public void emptyLoginOrPasswordOrAWrongPasswordIsRefused() {
		MainActivity activity = startApp();
		Fragment login = openLogin(activity);
		// With nothing typed, the login hint shows login_required before the password is looked
		// at.
		click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.login_required), text(login, R.id.hint_details_login));

		// "1abc" gets a different text from the empty case, login_invalid, in the same login hint.
		type(login, R.id.login, "1abc");
		click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.login_invalid), text(login, R.id.hint_details_login));

		// With an accepted login, the check moves on and reports in the password hint instead.
		type(login, R.id.login, USER);
		click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.password_required), text(login, R.id.password_hint));
		type(login, R.id.password, "Wrong1!");
		click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.auth_invalid_password), text(login, R.id.password_hint));
		// After the wrong password the state stays 0 and the sign-in dialog is still the shown
		// fragment.
		assertEquals(0, ChatManager.getDefault().getLoginState());
		assertTrue(shown(activity) instanceof ChatLoginDialog);
	}

	@Test
	public void failureStatusesShowTheirTexts() {
		MainActivity activity = startApp();
		Fragment login = openLogin(activity);
		// Statuses 401, 403 and 500 each put their own text into the password hint, replacing the
		// one before.
		Publisher.pumpMessage(1020, 8, 0, 401);
		idle();
		assertEquals(activity.getString(R.string.auth_invalid_password), text(login, R.id.password_hint));
		Publisher.pumpMessage(1020, 8, 0, 403);
		idle();
		assertEquals(activity.getString(R.string.auth_ban), text(login, R.id.password_hint));
		Publisher.pumpMessage(1020, 8, 0, 500);
		idle();
		assertEquals(activity.getString(R.string.auth_failed), text(login, R.id.password_hint));
		// After a failure the login button is left enabled, so another attempt can be made.
		assertTrue(login.getView().findViewById(R.id.login_button).isEnabled());

		// Status -5 is shown as an alert dialog rather than as a hint text.
		Publisher.pumpMessage(1020, 8, 0, -5);
		idle();
		AlertDialog old = lastDialog();
		assertNotNull(old);
		assertTrue(old.isShowing());
	}
}

/*
 * Covers the registration mode of ChatLoginDialog, reached from the sign-in form's link. Before
 * any typing, openRegistration checks that the form switched modes: e-mail shown, password gone,
 * login button not shown and register button fully on screen. Valid input ends in a completion
 * dialog, the e-mail saved in Settings and the form back in sign-in mode, still signed out. Each
 * kind of bad or taken input is refused with its own text in the password hint and no dialog.
 */
package net.drarefen.transaction.chat;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Rect;
import android.view.View;

import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chat registration: reached through the login form's link; login and e-mail checked. */
public class ChatRegistrationTest extends ChatTestBase {

	private Fragment openRegistration(MainActivity activity) {
		openChatTab(activity);
		Fragment login = shown(activity);
		// The registration form replaces the sign-in form, so it is read again from shown() after
		// the click.
		click(login, R.id.mql_auth_reg_redirect_link);
		Fragment register = shown(activity);
		assertTrue(register instanceof ChatLoginDialog);
		assertEquals(View.VISIBLE, register.getView().findViewById(R.id.email).getVisibility());
		assertEquals(View.GONE, register.getView().findViewById(R.id.password).getVisibility());
		assertFalse(register.getView().findViewById(R.id.login_button).isShown());
		View button = register.getView().findViewById(R.id.register_button);
		Rect seen = new Rect();
		// getGlobalVisibleRect is true when any part is visible, so the visible height must also
		// equal the button's height to prove it is not clipped.
		assertTrue(button.getGlobalVisibleRect(seen) && seen.height() == button.getHeight());
		return register;
	}

	@Test
	public void registrationCompletesAndShowsTheLoginForm() {
		MainActivity activity = startApp();
		Fragment register = openRegistration(activity);
		type(register, R.id.login, "newtrader");
		type(register, R.id.email, "new.trader@example.com");
		click(register, R.id.register_button);

		AlertDialog done = lastDialog();
		assertTrue(done.isShowing());
		// The registered e-mail is kept in Settings under "email".
		assertEquals("new.trader@example.com", Settings.getString("email", null));
		// The password field is visible again, meaning the form turned back into sign-in mode
		// after registering.
		assertEquals(View.VISIBLE, register.getView().findViewById(R.id.password).getVisibility());
		assertEquals(0, ChatManager.getDefault().getLoginState());
	}

	@Test
	public void malformedOrThrowawayEmailOrATakenLoginIsRefused() {
		MainActivity activity = startApp();
		Fragment register = openRegistration(activity);
		type(register, R.id.login, "newtrader");
		// "trader@@example" fails the format check and gets email_required.
		type(register, R.id.email, "trader@@example");
		click(register, R.id.register_button);
		assertEquals(activity.getString(R.string.email_required), text(register, R.id.password_hint));

		// A well-formed address on a throwaway domain gets a different text, mql_bad_email_error.
		type(register, R.id.email, "trader@mailinator.com");
		click(register, R.id.register_button);
		assertEquals(activity.getString(R.string.mql_bad_email_error), text(register, R.id.password_hint));

		// "alice" is expected to be taken already, so the chat refuses it with register_failed.
		type(register, R.id.login, "alice");
		type(register, R.id.email, "alice.new@example.com");
		click(register, R.id.register_button);
		assertEquals(activity.getString(R.string.register_failed), text(register, R.id.password_hint));
		// No completion dialog appeared after any of the refusals.
		assertNull(lastDialog());
	}
}

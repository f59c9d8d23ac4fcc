/*
 * Tests the change-password form on the OTHER server. openChangePassword connects the given
 * account and opens ChangePasswordFragment, type fills the three fields without submitting, and
 * reconnect shuts the network down and logs in again to prove that the new password works. Each
 * test uses a different login, so none depends on a password another test changed.
 */
package net.drarefen.transaction.accounts;

import android.widget.Spinner;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.ChangePasswordFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends AppTestBase {
	private static final String OTHER = "Other Markets-Server";

	private MainActivity openChangePassword(long login, String password) {
		MainActivity activity = startApp();
		connect(OTHER, login, password);
		openAccounts(activity);
		tapMenu(activity, R.string.change_password);
		assertTrue(shown(activity) instanceof ChangePasswordFragment);
		return activity;
	}

	private static void type(MainActivity activity, String current, String password, String confirm) {
		((TextView) activity.findViewById(R.id.current_password)).setText(current);
		((TextView) activity.findViewById(R.id.new_password)).setText(password);
		((TextView) activity.findViewById(R.id.new_password_confirm)).setText(confirm);
	}

	private static void reconnect(long login, String password) {
		// The network is shut down first, so the next connect has to log in again with the given
		// password.
		Terminal.current().networkShutdown();
		connect(OTHER, login, password);
	}

	@Test
	public void masterPasswordIsChanged() {
		MainActivity activity = openChangePassword(3201, "Start1!");
		type(activity, "Start1!", "Changed1!", "Changed1!");
		activity.findViewById(R.id.change_password_button).performClick();
		waitFor("result", () -> lastDialog() != null);
		assertEquals("The password of account 3201 is changed", dialogMessage());
		reconnect(3201, "Changed1!");
		// Logging in with the new master password gives a session that is not an investor session.
		assertFalse(AccountsBase.getInstance().accountCurrent().investor);
	}

	@Test
	public void investorPasswordIsChanged() {
		MainActivity activity = openChangePassword(3202, "Start2!");
		((Spinner) activity.findViewById(R.id.password_type_spinner)).setSelection(1);
		type(activity, "Start2!", "Investor2!", "Investor2!");
		activity.findViewById(R.id.change_password_button).performClick();
		waitFor("result", () -> lastDialog() != null);
		assertEquals("The password of account 3202 is changed", dialogMessage());
		reconnect(3202, "Investor2!");
		assertTrue(AccountsBase.getInstance().accountCurrent().investor);
	}

	@Test
	public void wrongCurrentPasswordIsReported() {
		MainActivity activity = openChangePassword(3203, "Start3!");
		type(activity, "Other3!", "Changed3!", "Changed3!");
		activity.findViewById(R.id.change_password_button).performClick();
		waitFor("result", () -> lastDialog() != null);
		assertEquals("Cannot change the password of account 3203", dialogMessage());
	}

	@Test
	public void shortWeakOrUnmatchedPasswordsKeepTheButtonOff() {
		MainActivity activity = openChangePassword(3204, "Start4!");
		// Each set breaks one rule while the rest is valid: 4 characters, digits only, a
		// mismatched confirmation, an empty current password. Only the last set turns the button
		// on.
		type(activity, "Start4!", "Ab1!", "Ab1!");
		assertFalse(activity.findViewById(R.id.change_password_button).isEnabled());
		type(activity, "Start4!", "123456", "123456");
		assertFalse(activity.findViewById(R.id.change_password_button).isEnabled());
		type(activity, "Start4!", "Changed4!", "Changed5!");
		assertFalse(activity.findViewById(R.id.change_password_button).isEnabled());
		type(activity, "", "Changed4!", "Changed4!");
		assertFalse(activity.findViewById(R.id.change_password_button).isEnabled());
		type(activity, "Start4!", "Changed4!", "Changed4!");
		assertTrue(activity.findViewById(R.id.change_password_button).isEnabled());
	}
}

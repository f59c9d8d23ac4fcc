/*
 * Tests adding an account through the broker search. openBrokerLogin opens Accounts and the
 * add-account page, filters brokers by the typed text, asserts a single match for the expected
 * company and taps it. typeLogin then fills login and password and presses the login button. The
 * tests cover a successful connection, a refused password that brings back LoginFragment, and the
 * checks that stop an empty or invalid login before anything is sent.
 */
package net.drarefen.transaction.accounts;

import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.BrokerRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.LoginFragment;
import net.drarefen.transaction.ui.accounts.fragments.RegistrationFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

	/** Accounts, "+", the broker found by typed name, its login page. */
	private MainActivity openBrokerLogin(String search, String company) {
		MainActivity activity = startApp();
		openAccounts(activity);
		tapMenu(activity, R.string.add_account);
		assertTrue(shown(activity) instanceof RegistrationFragment);
		((SearchView) activity.findViewById(R.id.filter)).setQuery(search, false);
		idle();
		ListView brokers = (ListView) activity.findViewById(R.id.brokers);
		// A single match guarantees that row 0 is the expected broker.
		assertEquals(1, brokers.getAdapter().getCount());
		assertEquals(company, ((BrokerRecord) brokers.getAdapter().getItem(0)).company);
		brokers.performItemClick(brokers.getAdapter().getView(0, null, brokers), 0, 0);
		idle();
		return activity;
	}

	private static void typeLogin(MainActivity activity, String login, String password) {
		((TextView) activity.findViewById(R.id.login)).setText(login);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		// There is no idle after the click, because the field checks raise their toast at once
		// while the connection result needs a waitFor.
		activity.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void brokerFoundByNameLogsInWithLoginAndPassword() {
		MainActivity activity = openBrokerLogin("Other", "Other Markets Inc");
		// The chosen broker preselects its server in the spinner, so the login goes out without
		// picking one.
		assertEquals("Other Markets-Server", ((ServerRecord) ((Spinner) activity.findViewById(R.id.server)).getSelectedItem()).name);
		typeLogin(activity, "3101", "Other1!");
		Terminal terminal = Terminal.current();
		waitFor("connected", () -> terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == 3101);
		assertEquals("Other Markets-Server", AccountsBase.getInstance().accountCurrent().server);
		assertEquals(3101, AccountsBase.getInstance().accountCurrent().login);
	}

	@Test
	public void wrongPasswordIsRefusedAndTheLoginFormReopens() {
		MainActivity activity = openBrokerLogin("Demo Broker", "Demo Broker Ltd");
		typeLogin(activity, "1002", "Wrong1!");
		// After a refusal LoginFragment returns with the typed login kept, and the terminal is
		// back at status 0.
		waitFor("login form", () -> shown(activity) instanceof LoginFragment);
		assertEquals(activity.getString(R.string.auth_failed), lastToast());
		assertEquals("1002", ((TextView) activity.findViewById(R.id.login)).getText().toString());
		assertEquals(0, Terminal.current().networkConnectionStatus());
	}

	@Test
	public void emptyLoginIsNotSent() {
		MainActivity activity = openBrokerLogin("Demo Broker", "Demo Broker Ltd");
		// Comparing the current login before and after shows that no connection attempt was made
		// with the empty login.
		long before = Terminal.current().networkAccountLogin();
		typeLogin(activity, "", "Master1!");
		idle();
		assertEquals(activity.getString(R.string.login_required), lastToast());
		assertTrue(shown(activity) instanceof RegistrationFragment);
		assertEquals(before, Terminal.current().networkAccountLogin());
	}

	@Test
	public void loginFormChecksTheLoginFieldBeforeConnecting() {
		MainActivity activity = openBrokerLogin("Demo Broker", "Demo Broker Ltd");
		// The refused login is used only to reach LoginFragment, whose own field checks are tested
		// next.
		typeLogin(activity, "1002", "Wrong1!");
		waitFor("login form", () -> shown(activity) instanceof LoginFragment);
		typeLogin(activity, "", "Master2!");
		assertEquals(activity.getString(R.string.login_required), lastToast());
		// Login 0 is not empty but is still rejected, and gives a different toast from the empty
		// case.
		typeLogin(activity, "0", "Master2!");
		assertEquals(activity.getString(R.string.incorrect_login), lastToast());
		assertTrue(shown(activity) instanceof LoginFragment);
		assertNotEquals(4, Terminal.current().networkConnectionStatus());
	}
}

/*
 * Drives the registration fragments through the demo and preliminary real-account flows, checking
 * RegistrationManager's state, the returned login fields and the login the terminal connects with.
 * The private helpers all act on the fragment that shown() returns at the moment of the call, so
 * after a click that changes page, the next lookup reaches the new page. The fragment argument
 * "page" tracks the step: the personal form is 2, the real flow's later pages are 3 to 5, and a
 * cancel returns to 1.
 */
package net.drarefen.transaction.registration;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.drarefen.common.ui.TextInput;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.terminal.RegistrationManager.RegistrationState;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.AccountsFragment;
import net.drarefen.transaction.ui.accounts.fragments.RegistrationFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Opening demo and real (preliminary) accounts through the registration screens. */
public class RegistrationTest extends AppTestBase {

	/**
	 * Set by openRegistration; tests read string resources through it.
	 */
	private MainActivity activity;

	@Test
	public void demoAccountIsOpenedAndReadyLogsInWithIt() {
		openDemoForm("Demo Broker Ltd");
		fillPersonal("Ann", "Lee", "ann.lee@mail.example");
		click(R.id.alloc_demo);
		// The allocation answer arrives asynchronously, so the login field becomes visible only
		// once the result is shown.
		waitFor("new login shown", () -> view(R.id.ret_login).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.alloc_demo_ok), text(R.id.error_row));
		assertEquals("Ann", value(R.id.ret_name));
		// The leverage row joins the group name with the leverage ratio, here 1:100.
		assertEquals("demo\\forex-hedge-usd (1:100)", value(R.id.ret_leverage));
		assertFalse(value(R.id.ret_password).isEmpty());
		assertFalse(value(R.id.ret_investor_password).isEmpty());
		// Kept so the test can check that the ready button logs in with exactly this new login and
		// not a stored one.
		long login = Long.parseLong(value(R.id.ret_login));
		click(R.id.ready_button);
		waitFor("connected with the new login", () -> Terminal.current().networkConnectionStatus() == 4
				&& Terminal.current().networkAccountLogin() == login);
		// Accepted after the connection wait and before the check that expects the accounts list.
		acceptRiskWarning();
		assertEquals(SERVER, AccountsBase.getInstance().accountCurrent().server);
		assertTrue(shown() instanceof AccountsFragment);
	}

	@Test
	public void formWithAMissingFieldOrANameOfNonLettersIsRejected() {
		openDemoForm("Demo Broker Ltd");
		// An empty e-mail causes the first rejection; the second round fixes the e-mail but puts a
		// digit in the first name.
		fillPersonal("Ann", "Lee", "");
		click(R.id.alloc_demo);
		assertEquals(activity.getString(R.string.email_required), lastToast());
		fillPersonal("Ann2", "Lee", "ann.lee2@mail.example");
		click(R.id.alloc_demo);
		assertEquals(activity.getString(R.string.name_incorrect), lastToast());
		idle();
		// After both rejections no request has started, so the manager stays in the demo
		// registration state and the allocate button is still shown.
		assertEquals(RegistrationState.DEMO_REGISTRATION, RegistrationManager.getInstance().getState());
		assertTrue(view(R.id.alloc_demo).isShown());
	}

	@Test
	public void cancelWhileTheAllocationIsSentCancelsIt() {
		openDemoForm("Demo Broker Ltd");
		fillPersonal("Bob", "Stone", "bob.stone@mail.example");
		// the engine's answer stays queued until the looper runs
		view(R.id.alloc_demo).performClick();
		// The progress row is already visible straight after the click, before the looper runs.
		assertTrue(view(R.id.progress_row).isShown());
		click(R.id.cancel_button);
		// Running the looper after the cancel releases the queued answer, which must be dropped:
		// the result stays null and the state returns to IDLE.
		idle();
		RegistrationManager manager = RegistrationManager.getInstance();
		assertNull(manager.getAllocationResult());
		assertEquals(RegistrationState.IDLE, manager.getState());
		assertEquals(1, shown().getArguments().getInt("page"));
	}

	@Test
	public void realAccountGoesThroughVerificationAndAllPagesAndMailsOnceConnected() {
		openRegistration();
		chooseBroker("Other Markets Inc");
		waitFor("open real shown", () -> view(R.id.register_real).getVisibility() == View.VISIBLE);
		click(R.id.register_real);
		fillPersonal("Carl", "Berg", "carl.berg@mail.example");
		click(R.id.birth_date);
		assertTrue("birth date picker shown on the first tap", lastDialog() != null && lastDialog().isShowing()
				&& lastDialog().findViewById(R.id.datepicker) != null);
		lastDialog().dismiss();
		idle();
		assertEquals(activity.getString(R.string.confirmation_hint), text(R.id.confirmation_hint));
		// Kept to detect the page change, since the next page is a different fragment instance.
		Fragment personal = shown();
		click(R.id.alloc_next);
		waitFor("address page", () -> shown() != personal);
		assertEquals(3, shown().getArguments().getInt("page"));
		input(R.id.city, "Springfield");
		input(R.id.zip, "12345");
		input(R.id.state, "Ohio");
		input(R.id.address, "1 Main Street");
		click(R.id.detail_preliminary);
		assertEquals(4, shown().getArguments().getInt("page"));
		input(R.id.annual_income, "50000");
		input(R.id.net_worth, "100000");
		input(R.id.annual_deposit, "5000");
		select(R.id.employment_status, R.id.education_level, R.id.source_of_wealth);
		assertTrue(view(R.id.experience_preliminary).isEnabled());
		click(R.id.experience_preliminary);
		assertEquals(5, shown().getArguments().getInt("page"));
		select(R.id.forex_experience, R.id.cfd_experience, R.id.futures_experience, R.id.stocks_experience);
		checkAgreements(R.id.agreements_preliminary_full);
		assertTrue(view(R.id.alloc_preliminary_full).isEnabled());
		click(R.id.alloc_preliminary_full);
		waitFor("new login shown", () -> view(R.id.ret_login).getVisibility() == View.VISIBLE);
		// The result text must not be the demo message, because this flow allocates a real
		// preliminary account.
		assertFalse(text(R.id.error_row).contains("demo"));
		long login = Long.parseLong(value(R.id.ret_login));
		// The account is open, but the registration mail stays pending until ready is clicked.
		assertEquals(RegistrationState.SEND_REGISTRATION_MAIL, RegistrationManager.getInstance().getState());
		click(R.id.ready_button);
		// IDLE after ready means the mail step has finished, so the engine now holds the login the
		// mail was sent for.
		waitFor("mail sent", () -> RegistrationManager.getInstance().getState() == RegistrationState.IDLE);
		assertEquals(login, Terminal.current().networkAccountLogin());
		assertEquals(login, engine.AccountsBase.registrationMailLogin);
		assertTrue(engine.AccountsBase.registrationMail.contains("Email: carl.berg@mail.example"));
	}

	/** Accounts in the drawer, then "Add account" in the toolbar. */
	private void openRegistration() {
		activity = startApp();
		openAccounts(activity);
		tapMenu(activity, R.string.add_account);
		assertTrue(shown() instanceof RegistrationFragment);
	}

	private void chooseBroker(String company) {
		// Only laid-out children are scanned, so the broker must be in a visible row; the first
		// match is clicked, and reaching the end with no match fails with the company name.
		ListView brokers = (ListView) view(R.id.brokers);
		for (int i = 0; i < brokers.getCount(); i++) {
			View row = brokers.getChildAt(i);
			if (company.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				brokers.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no broker " + company);
	}

	private void openDemoForm(String company) {
		openRegistration();
		chooseBroker(company);
		assertTrue(view(R.id.register_demo).isShown());
		click(R.id.register_demo);
		assertEquals(2, shown().getArguments().getInt("page"));
	}

	/**
	 * The phone number is fixed, so tests vary only the names and the e-mail; the demo agreements
	 * are checked last, once the form is filled.
	 */
	private void fillPersonal(String first, String last, String email) {
		input(R.id.first_name, first);
		input(R.id.last_name, last);
		input(R.id.phone, "+12025550123");
		input(R.id.email, email);
		checkAgreements(R.id.agreements_demo);
	}

	private void checkAgreements(int listId) {
		View box = view(listId).findViewById(R.id.agreements_check);
		// Clicking only a shown, unchecked box makes repeated calls harmless: a second call never
		// unchecks it, and a hidden list is left alone.
		if (view(listId).isShown() && !((android.widget.Checkable) box).isChecked())
			box.performClick();
	}

	private void select(int... spinnerIds) {
		for (int id : spinnerIds)
			((Spinner) view(id)).setSelection(1);
		// A single idle after all selections lets the page react before the caller checks which
		// buttons are enabled.
		idle();
	}

	private View view(int id) {
		// Looks the id up in whichever fragment is shown now, so it resolves on the page current
		// at call time.
		return shown().getView().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void input(int id, String text) {
		((TextInput) view(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String value(int fieldId) {
		// Each returned field is a row holding a child with id value, so the row id alone does not
		// reach the text.
		return ((TextView) view(fieldId).findViewById(R.id.value)).getText().toString();
	}
}

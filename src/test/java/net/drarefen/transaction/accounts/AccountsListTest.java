/*
 * Drives the accounts screen opened from the drawer's header row. The tests cover logging in a
 * saved account by tapping its row, deleting another account or the current one, deleting a saved
 * password, going back online, the account info dialog, and the deposit and withdrawal links. Each
 * test creates its own OTHER login (3001 to 3005) through its first connect, since connections and
 * stored accounts persist across the class. Where the demo account must be the current one, it is
 * connected last.
 */
package net.drarefen.transaction.accounts;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.tools.DeviceInfo;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.AccountsFragment;
import net.drarefen.transaction.ui.accounts.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountsListTest extends AppTestBase {
	private static final String OTHER = "Other Markets-Server";

	/**
	 * Needs startApp first, since it reads the controller's activity.
	 */
	private MainActivity openAccountsScreen() {
		MainActivity activity = controller.get();
		openAccounts(activity);
		assertTrue(shown(activity) instanceof AccountsFragment);
		return activity;
	}

	@Test
	public void tappingASavedAccountLogsItInWithItsSavedPassword() {
		startApp();
		connect(OTHER, 3001, "Other1!");
		// Connecting the demo account last leaves 3001 saved but not current.
		connect(SERVER, LOGIN, PASSWORD);
		MainActivity activity = openAccountsScreen();
		assertEquals("1001 \u2014 " + SERVER, ((TextView) activity.findViewById(R.id.current_server)).getText().toString());
		// A tap on a saved account opens the login form with its login filled in instead of
		// connecting at once. The login button then connects with the saved password, since none
		// is typed.
		row(activity, 3001).performClick();
		idle();
		assertTrue(shown(activity) instanceof LoginFragment);
		assertEquals("3001", ((TextView) activity.findViewById(R.id.login)).getText().toString());
		activity.findViewById(R.id.login_button).performClick();
		Terminal terminal = Terminal.current();
		waitFor("3001 connected", () -> terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == 3001);
		assertEquals(OTHER, AccountsBase.getInstance().accountCurrent().server);
	}

	@Test
	public void deletingAnotherAccountRemovesItsRowAndKeepsTheConnectedOne() {
		startApp();
		connect(OTHER, 3004, "Other4!");
		connect(SERVER, LOGIN, PASSWORD);
		MainActivity activity = openAccountsScreen();
		// A long press opens a popup; its Delete entry is found by its text, and the confirmation
		// dialog is accepted.
		row(activity, 3004).performLongClick();
		withText(latestPopup().getContentView(), activity.getString(R.string.delete)).performClick();
		clickPositive();
		assertNull(row(activity, 3004));
		assertEquals("1001 \u2014 " + SERVER, text(activity, R.id.current_server));
	}

	/** The card of the account's row in the list, or null. */
	private static View row(MainActivity activity, long login) {
		ListView list = (ListView) activity.findViewById(R.id.accounts_list);
		// Starts at 1 and skips the first adapter item; every later item is cast to AccountRecord.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (((AccountRecord) list.getAdapter().getItem(i)).login == login)
				return list.getAdapter().getView(i, null, list).findViewById(R.id.card);
		return null;
	}

	@Test
	public void infoButtonShowsTheConnectedAccount() {
		startApp();
		connect(SERVER, LOGIN, PASSWORD);
		MainActivity activity = openAccountsScreen();
		clickView(R.id.info);
		String info = dialogMessage();
		// Only the first lines and the last line of the message are pinned, and the text between
		// them is not checked.
		assertTrue(info, info.startsWith("1001 - Demo User\nDemo Broker Ltd\n1:100, USD "));
		assertTrue(info, info.endsWith("\n access point: Access Point 1"));
	}

	@Test
	public void deletingTheCurrentAccountRemovesItAndItsCachedFiles() throws Exception {
		startApp();
		connect(OTHER, 3002, "Other2!");
		// Creates an empty file where the app keeps this account's symbol cache, so its deletion
		// can be seen.
		File cache = new File(DeviceInfo.serverPath(OTHER, "symbols") + "symbols-3002.dat");
		cache.getParentFile().mkdirs();
		assertTrue(cache.createNewFile());
		MainActivity activity = openAccountsScreen();
		// 3002 is the current account here, so the menu item acts on it.
		tapMenu(activity, R.string.delete_account_title);
		assertEquals("Delete account 3002?", dialogMessage());
		clickPositive();
		byte[] hash = ServersBase.getInstance().getServerHash(OTHER);
		assertNull(AccountsBase.getInstance().accountsGet(3002, hash));
		// Deleting the current account also leaves the terminal disconnected.
		assertEquals(0, Terminal.current().networkConnectionStatus());
		// The file is removed later than the dialog closes, hence the wait rather than a direct
		// check.
		waitFor("cache deleted", () -> !cache.exists());
	}

	@Test
	public void deletingTheSavedPasswordForgetsIt() {
		startApp();
		connect(OTHER, 3003, "Other3!");
		byte[] hash = ServersBase.getInstance().getServerHash(OTHER);
		// connect saved the password, so hasPassword starts out true.
		assertTrue(AccountsBase.getInstance().accountsGet(3003, hash).hasPassword);
		MainActivity activity = openAccountsScreen();
		tapMenu(activity, R.string.delete_password);
		clickPositive();
		assertFalse(AccountsBase.getInstance().accountsGet(3003, hash).hasPassword);
	}

	@Test
	public void reconnectBringsTheAccountBackOnline() {
		startApp();
		connect(SERVER, LOGIN, PASSWORD);
		// The account is disconnected straight through the terminal, so the screen shows it
		// offline with its go online item.
		Terminal.current().networkDisconnect();
		MainActivity activity = openAccountsScreen();
		tapMenu(activity, R.string.go_online);
		waitFor("online", () -> Terminal.current().networkConnectionStatus() == 4);
		assertEquals(LOGIN, Terminal.current().networkAccountLogin());
	}

	@Test
	public void depositAndWithdrawalOpenTheGroupPagesForTheAccount() {
		startApp();
		connect(SERVER, LOGIN, PASSWORD);
		MainActivity activity = openAccountsScreen();
		tapMenu(activity, R.string.account_deposit);
		Intent deposit = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, deposit.getAction());
		// Only the start of the link is fixed here; the value of type and the parameters after it
		// are left free.
		assertTrue(deposit.getDataString(), deposit.getDataString().startsWith("https://www.demo-broker.example/deposit?login=1001&type="));
		// the company and server names are encoded, spaces included
		assertTrue(deposit.getDataString(), deposit.getDataString().contains("&label=Demo%20Broker%20Ltd&server=Demo%20Broker-Demo&"));
		tapMenu(activity, R.string.account_withdrawal);
		Intent withdrawal = Shadows.shadowOf(activity).getNextStartedActivity();
		assertTrue(withdrawal.getDataString(), withdrawal.getDataString().startsWith("https://www.demo-broker.example/withdrawal?login=1001&type="));
		// an account whose group has no pages is logged in: none of 1001's are offered
		connect(OTHER, 3005, "Other5!");
		assertNull(menuButton(activity, R.string.account_deposit));
	}
}

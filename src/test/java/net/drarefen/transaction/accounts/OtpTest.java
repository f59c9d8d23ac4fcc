/*
 * Tests the OTP generator screen: binding and unbinding an account, logging in with a generated
 * code, the bind offer after login, and time sync with an NTP server. openOtpScreen enters the PIN
 * once when one is set and twice when none exists yet. openBindForm continues from there to fill
 * login and password and to pick SERVER from the servers list. Results appear in an
 * OtpProcessDialog fragment, so otpDialogMessage and clickOtpDialogOk search the activity's
 * fragments for it.
 */
package net.drarefen.transaction.accounts;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.LoginFragment;
import net.drarefen.transaction.ui.accounts.fragments.ServersListFragment;
import net.drarefen.transaction.ui.otp.OTPBindFragment;
import net.drarefen.transaction.ui.otp.OTPFragment;
import net.drarefen.transaction.ui.widgets.OtpProcessDialog;

import org.junit.Test;

import ntp.NtpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OtpTest extends AppTestBase {
	private static final String PIN = "2468";

	/** Accounts, OTP, the PIN (set on the first visit), the OTP screen. */
	private MainActivity openOtpScreen() {
		MainActivity activity = startApp();
		// Read before the screen opens, because on a first visit typing the PIN sets it and a
		// later check would always be true.
		boolean set = AccountsBase.getInstance().accountsOTPIsSet();
		OtpPinTest.openOtp(activity);
		OtpPinTest.typePin(activity, PIN);
		if (!set)
			OtpPinTest.typePin(activity, PIN);
		assertTrue(shown(activity) instanceof OTPFragment);
		return activity;
	}

	private static String otpDialogMessage(MainActivity activity) {
		// Returns the message of the first OtpProcessDialog that has a view, or null while none is
		// shown; callers poll it through waitFor.
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof OtpProcessDialog && f.getView() != null)
				return ((TextView) f.getView().findViewById(R.id.message)).getText().toString();
		return null;
	}

	private static void clickOtpDialogOk(MainActivity activity) {
		// Clicks OK on every OtpProcessDialog that has a view, then idles so the dismissal and any
		// follow-up step can run.
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof OtpProcessDialog && f.getView() != null)
				f.getView().findViewById(R.id.button_ok).performClick();
		idle();
	}

	/** OTP screen, bind account, a server chosen from the list by name, login and password. */
	private MainActivity openBindForm(long login, String password) {
		MainActivity activity = openOtpScreen();
		clickView(R.id.otp_bind_account);
		assertTrue(shown(activity) instanceof OTPBindFragment);
		((TextView) activity.findViewById(R.id.login)).setText(String.valueOf(login));
		((TextView) activity.findViewById(R.id.password)).setText(password);
		clickView(R.id.choose_server);
		assertTrue(shown(activity) instanceof ServersListFragment);
		((EditText) activity.findViewById(R.id.filter)).setText("Broker-Demo");
		ListView servers = (ListView) activity.findViewById(R.id.servers);
		// The filter may apply later, so the test waits for the count to reach one before reading
		// row 0.
		waitFor("filtered", () -> servers.getAdapter().getCount() == 1);
		assertEquals(SERVER, ((ServerRecord) servers.getAdapter().getItem(0)).name);
		servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
		idle();
		assertTrue(shown(activity) instanceof OTPBindFragment);
		assertEquals(SERVER, ((TextView) activity.findViewById(R.id.server_title)).getText().toString());
		assertEquals(String.valueOf(login), ((TextView) activity.findViewById(R.id.login)).getText().toString());
		return activity;
	}

	@Test
	public void serverListsBackArrowReturnsToTheBindForm() {
		MainActivity activity = openOtpScreen();
		clickView(R.id.otp_bind_account);
		clickView(R.id.choose_server);
		assertTrue(shown(activity) instanceof ServersListFragment);
		clickView(R.id.back_button);
		// The message names the fragment actually shown if the assertion fails.
		assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof OTPBindFragment);
	}

	@Test
	public void accountIsBoundThenUnbound() {
		MainActivity activity = openBindForm(1002, "Master2!");
		tapMenu(activity, R.string.otp_bind_menu);
		waitFor("bound", () -> "Account 1002 is bound to the OTP generator".equals(otpDialogMessage(activity)));
		clickOtpDialogOk(activity);
		clickView(R.id.bind_check);
		tapMenu(activity, R.string.otp_unbind);
		waitFor("unbound", () -> "Account 1002 is unbound from the OTP generator".equals(otpDialogMessage(activity)));
	}

	@Test
	public void bindWithAWrongPasswordFails() {
		MainActivity activity = openBindForm(1002, "Wrong2!");
		tapMenu(activity, R.string.otp_bind_menu);
		waitFor("failed", () -> activity.getString(R.string.otp_operation_failed).equals(otpDialogMessage(activity)));
	}

	@Test
	public void boundAccountLogsInWithTheGeneratorsCode() {
		MainActivity activity = openBindForm(1002, "Master2!");
		tapMenu(activity, R.string.otp_bind_menu);
		waitFor("bound", () -> "Account 1002 is bound to the OTP generator".equals(otpDialogMessage(activity)));
		// A bound account now needs a code, so connecting brings up LoginFragment with the otp
		// field visible instead of connecting at once.
		Terminal.current().connect(1002, ServersBase.getInstance().getServerHash(SERVER), "Master2!", null, true);
		waitFor("otp asked", () -> shown(activity) instanceof LoginFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.otp).getVisibility());
		((TextView) activity.findViewById(R.id.otp)).setText(String.format("%06d", AccountsBase.getInstance().accountsOTPGet()));
		activity.findViewById(R.id.login_button).performClick();
		waitFor("connected", () -> Terminal.current().networkConnectionStatus() == 4 && Terminal.current().networkAccountLogin() == 1002);
	}

	@Test
	public void unboundOtpAccountIsOfferedTheBindAfterLogin() {
		MainActivity activity = startApp();
		// Account 1003 is not bound yet. After login the app offers to bind it, and OK binds it
		// without the bind form; startsWith allows extra text after the message.
		connect(SERVER, 1003, "Master4!");
		waitFor("prompt", () -> activity.getString(R.string.otp_need_bind).equals(otpDialogMessage(activity)));
		clickOtpDialogOk(activity);
		waitFor("bound", () -> otpDialogMessage(activity) != null && otpDialogMessage(activity).startsWith("Account 1003 is bound to the OTP generator"));
	}

	@Test
	public void timeIsSynchronizedWithTheNtpServer() throws Exception {
		// A local NTP server is started with the offset given here and its address is set as the
		// ntp.server property before sync is requested; the delta stored afterwards must fall
		// between 89 and 91.
		try (NtpServer server = new NtpServer(0, -90000)) {
			System.setProperty("ntp.server", server.getAddress());
			MainActivity activity = openOtpScreen();
			activity.findViewById(R.id.otp_sync_time).performClick();
			// OTP.SyncTime stays at the default -1 until a sync is saved, so a change marks
			// completion, and only then is the delta read.
			waitFor("synchronized", () -> Settings.getLong("OTP.SyncTime", -1L) != -1L);
			long delta = Settings.getLong("OTP.TimeDelta", 0L);
			assertTrue("delta " + delta, delta >= 89 && delta <= 91);
			waitFor("label", () -> activity.findViewById(R.id.otp_sync_last).getVisibility() == View.VISIBLE);
			assertTrue(((TextView) activity.findViewById(R.id.otp_sync_last)).getText().toString().startsWith("Last in "));
		} finally {
			// Cleared in finally so that later tests do not point at the closed server.
			System.clearProperty("ntp.server");
		}
	}
}

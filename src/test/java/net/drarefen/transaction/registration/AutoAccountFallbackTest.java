/*
 * Checks that an automatic account allocation from a white-label link ends on the fixed demo
 * server instead of the link's SERVER when the e-mail already stored in Settings is refused.
 */
package net.drarefen.transaction.registration;

import android.content.Intent;
import android.net.Uri;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.AutoAccountFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AutoAccountFallbackTest extends AppTestBase {

	/**
	 * The link's server refuses the e-mail kept from an earlier registration (it has an account
	 * with it already), so the fixed demo server is tried next, not a server the link never named.
	 */
	@Test
	public void aRefusedAutomaticAllocationFallsBackToTheFixedDemoServer() {
		MainActivity activity = startApp();
		// The e-mail is stored before the link arrives, so the allocation for the link's server
		// sends an address that already has an account there.
		Settings.putString("email", "demo.user@demo-broker.example");
		// Uri.encode keeps spaces and other special characters in SERVER from breaking the query
		// parameter.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://whitelabel?server=" + Uri.encode(SERVER))));
		idle();
		waitFor("connected", () -> Terminal.current().networkConnectionStatus() == 4);
		// Waiting for the connection and then for the dialog to close makes accountCurrent read
		// the account the fallback opened.
		waitFor("dialog closed", () -> added(activity, AutoAccountFragment.class) == null);
		assertEquals("MetaQuotes-Demo", AccountsBase.getInstance().accountCurrent().server);
	}
}

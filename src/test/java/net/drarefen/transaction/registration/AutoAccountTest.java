/*
 * Checks the automatic demo account flow from two kinds of start: a white-label link delivered as
 * a new intent, and a first start with no link. Both tests wait for the same connection status and
 * for AutoAccountFragment to be removed, then read the resulting account from AccountsBase.
 */
package net.drarefen.transaction.registration;

import android.content.Intent;
import android.net.Uri;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.AutoAccountFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The automatic demo account that a white-label link (or the first run) opens. */
public class AutoAccountTest extends AppTestBase {

	@Test
	public void whiteLabelLinkOpensADemoAccountOnTheFixedDemoServerAndLogsIn() {
		MainActivity activity = startApp();
		// The link names no server, only a utm parameter, so the account must come from the
		// default demo server.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://whitelabel?utm_source=partner")));
		idle();
		waitFor("connected", () -> Terminal.current().networkConnectionStatus() == 4);
		waitFor("dialog closed", () -> added(activity, AutoAccountFragment.class) == null);
		AccountRecord account = AccountsBase.getInstance().accountCurrent();
		// The engine's login matching the stored current account shows that the new account is the
		// one logged in.
		assertEquals(Terminal.current().networkAccountLogin(), account.login);
		assertEquals("Platform Demo Server", account.company);
		// The default is true, so this passes only if the flag was actually written as false.
		assertFalse(Settings.getBoolean("Registration.FirstRun", true));
	}

	/** A first start with no link: the advertising-ID service cannot be bound, so the SDK gives no deferred link. */
	@Test
	public void aFirstStartOpensADemoAccountAndLogsIn() {
		// Declared before startApp so any bind to this action attempted during start-up fails.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		MainActivity activity = startApp();
		waitFor("dialog shown", () -> added(activity, AutoAccountFragment.class) != null);
		// A decor width above 200 pixels shows the dialog was laid out at a usable size rather
		// than collapsed.
		assertTrue(added(activity, AutoAccountFragment.class).getDialog().getWindow().getDecorView().getWidth() > 200);
		waitFor("connected", () -> Terminal.current().networkConnectionStatus() == 4);
		waitFor("dialog closed", () -> added(activity, AutoAccountFragment.class) == null);
		// A total of one shows the first start added exactly one account.
		assertEquals(1, AccountsBase.getInstance().accountsTotal());
	}
}

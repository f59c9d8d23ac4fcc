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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The automatic demo account that a white-label link (or the first run) opens. */
public class AutoAccountTest extends AppTestBase {

	@Test
	public void whiteLabelLinkOpensADemoAccountOnTheFixedDemoServerAndLogsIn() {
		MainActivity activity = startApp();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://whitelabel?utm_source=partner")));
		idle();
		waitFor("connected", () -> Terminal.current().networkConnectionStatus() == 4);
		waitFor("dialog closed", () -> added(activity, AutoAccountFragment.class) == null);
		AccountRecord account = AccountsBase.getInstance().accountCurrent();
		assertEquals(Terminal.current().networkAccountLogin(), account.login);
		assertEquals("Platform Demo Server", account.company);
		assertFalse(Settings.getBoolean("Registration.FirstRun", true));
	}
}

/*
 * Checks that VIEW links delivered to the running MainActivity switch accounts and screens. A
 * chart link naming the demo account opens the chart of its symbol, and a link for a login not
 * stored on the server opens the login screen with that login filled in.
 */
package net.drarefen.transaction;

import android.content.Intent;
import android.net.Uri;

import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.LoginFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeepLinkTest extends AppTestBase {

	@Test
	public void deepLinkOpensTheChartOfItsSymbolOnTheNamedAccount() {
		MainActivity activity = startApp();
		connectDemo();
		// Uri.encode turns the space in the server name into %20, so the name survives as one
		// query value.
		Uri link = Uri.parse("app://chart/GBPUSD/H4?server=" + Uri.encode(SERVER) + "&login=" + LOGIN);
		// newIntent delivers the link to the existing activity, as when a link is opened while the
		// app is running.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
		idle();
		Terminal terminal = Terminal.current();
		assertEquals(LOGIN, AccountsBase.getInstance().accountCurrent().login);
		assertTrue(shown(activity) instanceof ChartsFragment);
		assertEquals("GBPUSD", terminal.historyChartSymbol(terminal.historySelectedChart()));
	}

	@Test
	public void linkForAnAccountNotStoredAsksForItsPassword() {
		MainActivity activity = startApp();
		connectDemo();
		// Login 1003 is never connected in this class, so the server has no stored account for it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://marketwatch?server=" + Uri.encode(SERVER) + "&login=1003")));
		idle();
		assertTrue(shown(activity) instanceof LoginFragment);
		assertEquals("1003", text(activity, R.id.login));
	}
}

/*
 * Checks Terminal.connect directly, without the UI, by subscribing handlers on the Publisher.
 * Codes arriving on channel 1 are taken as connection statuses, and those on channel 1001 as the
 * authorization result. A good password must publish status 1 before status 4 and leave the demo
 * account current, while a wrong one must publish result 0 and leave the status at 0.
 */
package net.drarefen.transaction;

import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TerminalLoginTest extends AppTestBase {

	@Test
	public void connectReachesStatusFourWithTheAccountCurrent() {
		startApp();
		List<Integer> statuses = new ArrayList<>();
		MessageHandler handler = (code, parameter, extra) -> statuses.add(code);
		Publisher.subscribe((short) 1, handler);
		Terminal.current().connect(LOGIN, ServersBase.getInstance().getServerHash(SERVER), PASSWORD, null, true);
		// Waits on the published status, then checks that networkConnectionStatus agrees with it.
		waitFor("status 4", () -> statuses.contains(4));
		assertEquals(4, Terminal.current().networkConnectionStatus());
		assertEquals(LOGIN, AccountsBase.getInstance().accountCurrent().login);
		assertEquals(SERVER, AccountsBase.getInstance().accountCurrent().server);
		// Compares first occurrences: the first status 1 must come before the first status 4.
		assertTrue(statuses.indexOf(1) < statuses.indexOf(4));
	}

	@Test
	public void wrongPasswordIsReportedAndLeavesTheTerminalDisconnected() {
		startApp();
		List<Integer> results = new ArrayList<>();
		MessageHandler handler = (code, parameter, extra) -> results.add(code);
		Publisher.subscribe((short) 1001, handler);
		// The same account with a wrong password.
		Terminal.current().connect(LOGIN, ServersBase.getInstance().getServerHash(SERVER), "wrong", null, true);
		waitFor("auth result", () -> !results.isEmpty());
		// Only the first code published on channel 1001 is checked.
		assertEquals(0, (int) results.get(0));
		assertEquals(0, Terminal.current().networkConnectionStatus());
	}
}

package net.drarefen.transaction;

import android.widget.TextView;

import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunReachesTheQuotesScreen() {
		MainActivity activity = startApp();
		assertTrue(MetaTrader5.isLoaded());
		assertNotNull(Terminal.current());
		assertFalse(activity.isFinishing());
		assertTrue(shown(activity) instanceof SelectedFragment);
		assertEquals(0, AccountsBase.getInstance().accountsTotal());
		assertEquals("Quotes", ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
	}

	@Test
	public void bottomBarSwitchesScreens() {
		MainActivity activity = startApp();
		clickView(R.id.bottom_bar_chart);
		assertTrue(shown(activity) instanceof ChartsFragment);
		clickView(R.id.bottom_bar_quotes);
		assertTrue(shown(activity) instanceof SelectedFragment);
	}
}

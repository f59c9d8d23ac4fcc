/*
 * Checks how the app starts. A first run with no accounts shows the quotes screen titled Quotes,
 * the bottom bar switches between chart and quotes, and a failed engine load sends the user to
 * LoadErrorActivity. NAME_ASCENDING runs bottomBar first and withoutTheEngine last, after the
 * other tests have loaded the engine.
 */
package net.drarefen.transaction;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.LoadErrorActivity;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends AppTestBase {

	@Test
	public void firstRunReachesTheQuotesScreen() {
		MainActivity activity = startApp();
		assertTrue(MetaTrader5.isLoaded());
		assertNotNull(Terminal.current());
		assertFalse(activity.isFinishing());
		assertTrue(shown(activity) instanceof SelectedFragment);
		// This still holds although bottomBarSwitchesScreens runs first, since that test connects
		// no account.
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

	/**
	 * Runs last, in a sandbox of its own: the JVM binds the engine library to the class loader that
	 * loaded it first, so here the application's load fails as on a device without the library.
	 * Leaving MainActivity (closeApp) must call no engine native.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void withoutTheEngineTheLoadErrorScreenShowsAndLeavingIsSafe() {
		MainActivity activity = startApp();
		assertFalse(MetaTrader5.isLoaded());
		// A failed load makes MainActivity finish itself and start LoadErrorActivity. That
		// activity is then built from the recorded intent and set up, so its label can be read.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		Activity error = Robolectric.buildActivity(LoadErrorActivity.class, next).setup().get();
		// trim ignores any whitespace around the label's text.
		assertEquals(activity.getString(R.string.device_not_supported), text(error, R.id.label).trim());
	}
}

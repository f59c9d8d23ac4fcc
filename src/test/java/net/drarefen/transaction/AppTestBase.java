package net.drarefen.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as the host does (MainActivity through Robolectric, with the MetaTrader5
 * application and the engine stand-in) and waits on the main looper. Each test class runs in a
 * JVM of its own (surefire reuseForks=false), since the engine and the terminal keep their state for
 * the process, as on a device: tests of one class share a connection once one is made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The account that the engine stand-in's data file gives its demo server. */
	protected static final String SERVER = "Demo Broker-Demo";
	protected static final long LOGIN = 1001;
	protected static final String PASSWORD = "Master1!";

	protected ActivityController<MainActivity> controller;

	/** Closes the activity as the system would, so that the next test's one starts afresh. */
	@After
	public void closeApp() {
		if (controller != null) {
			controller.pause().stop().destroy();
			idle();
		}
	}

	protected MainActivity startApp() {
		return startApp(new Intent(Intent.ACTION_MAIN));
	}

	protected MainActivity startApp(Intent intent) {
		intent.setClassName("net.drarefen.transaction", MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** Runs what the main looper has due, letting background threads post their results. */
	protected static void idle() {
		for (int i = 0; i < 5; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Connects the demo account through the app's own Terminal.connect and waits for status 4;
	 * does nothing when it is connected already.
	 */
	protected static void connectDemo() {
		Terminal terminal = Terminal.current();
		if (terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == LOGIN) {
			return;
		}
		terminal.connect(LOGIN, ServersBase.getInstance().getServerHash(SERVER), PASSWORD, null, true);
		waitFor("connected", () -> terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == LOGIN);
		idle();
	}

	protected static Activity nextStarted(Activity activity) {
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(Activity.class, next).get();
	}
}

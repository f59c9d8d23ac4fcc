/*
 * Checks the phone about screen: the build line, the intents its link buttons start, the stored
 * rate-prompt timeout, and a long press on the logo. openAbout starts the app and opens the
 * section, clickForLink clicks a button and takes the next started activity, and waitLong polls
 * with real sleeps because the logo hold runs on clock time. The web API server is started once
 * for the class, before any app start.
 */
package net.drarefen.transaction.settings;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.about.AboutFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The about screen of a phone, opened from the drawer: version, links, rating and the logo hold. */
public class AboutTest extends AppTestBase {

	private MainActivity activity;

	@BeforeClass
	public static void webApi() {
		// Started before any test so the broker list can load when the app starts.
		webapi.WebApiServer.start();
	}

	private void openAbout() {
		activity = startApp();
		openSection(activity, MainScreen.ABOUT);
		idle();
		// The message names the fragment actually shown when it is not the about screen.
		assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AboutFragment);
	}

	private String clickForLink(int id) {
		activity.findViewById(id).performClick();
		idle();
		// getNextStartedActivity removes the intent it returns, so consecutive calls read
		// consecutive launches; if nothing was launched it returns null and getAction throws.
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		return next.getDataString();
	}

	@Test
	public void showsTheBuildAndOpensTheLicenseAndTheGuide() {
		openAbout();
		assertEquals("Build: 1 (13 August 2020)", ((TextView) activity.findViewById(R.id.build)).getText().toString());
		String license = clickForLink(R.id.license_button);
		assertTrue(license, license.startsWith("https://www.vendor.example/licenses/mobile/terminal?"));
		assertTrue(license, license.contains("utm_medium=special"));
		String guide = clickForLink(R.id.guide_button);
		assertTrue(guide, guide.startsWith("https://www.terminal.example/en/mobile-trading/android/help?"));
	}

	@Test
	public void rateOpensTheStorePageAndStopsTheRatePrompt() {
		openAbout();
		assertEquals("market://details?id=net.drarefen.transaction", clickForLink(R.id.rate_button));
		// The default of -1 tells an unset key apart from the 0 that the rate click stores.
		assertEquals(0L, Settings.getLong("RateDialog.Timeout", -1L));
	}

	@Test
	public void holdingTheLogoThreeSecondsVibratesAndReloadsTheBrokerList() throws InterruptedException {
		openAbout();
		waitLong("broker list loaded at start", () -> Settings.getLong("WhiteLabels.LastUpdate", 0L) > 0);
		// Read after the start-up load, so the reload must leave a strictly larger time.
		long loaded = Settings.getLong("WhiteLabels.LastUpdate", 0L);
		View logo = activity.findViewById(R.id.logo);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the press stays down while real time runs toward the
		// three-second hold.
		logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		waitLong("vibrated", () -> Shadows.shadowOf(vibrator).isVibrating());
		waitLong("broker list reloaded", () -> Settings.getLong("WhiteLabels.LastUpdate", 0L) > loaded);
	}

	/** Waits up to 15 s of real time (the hold is timed by the clock, not the looper). */
	private static void waitLong(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 50 ms give the 15 s limit; each round also idles the looper so posted work
		// can run.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Checked once more after the loop so a timeout fails with the given description.
		assertTrue(what, condition.getAsBoolean());
	}
}

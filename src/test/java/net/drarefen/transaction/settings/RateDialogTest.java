/*
 * Each test seeds RateDialog's stored counters through storeDue, changes one of them, starts the
 * app and checks whether the market watch shows the rate layout. It then reads back the
 * rescheduled timeout, show count, version or last analytics event. The helpers work in whole
 * seconds and round to days, so small delays between storing and starting don't change the result.
 */
package net.drarefen.transaction.settings;

import android.view.View;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * When the market watch shows the rate banner (RateDialog's counters, stored in the settings):
 * the first run schedules it, old sessions, few trades and too many shows keep it hidden, an
 * upgrade brings an engaged user's reminder forward.
 */
public class RateDialogTest extends AppTestBase {

	/**
	 * One day in seconds, the unit of now() and of the stored timeout.
	 */
	private static final long DAY = 86400;

	private static long now() {
		// Seconds since the epoch, matching the unit the tests store in RateDialog.Timeout.
		return System.currentTimeMillis() / 1000;
	}

	/** What makes the banner due (the rates of RateBannerTest): 4 recent sessions, 2 trades, a passed timeout. */
	private static void storeDue() throws ReflectiveOperationException {
		storeRateSessions(0);
		Settings.putLong("Trade.SuccessCounter", 2);
		// A timeout one minute in the past, so the timeout check alone would let the banner show.
		Settings.putLong("RateDialog.Timeout", now() - 60);
		Settings.putInt("RateDialog.ShowCount", 1);
		Settings.putInt("Build.Version", 1);
	}

	private boolean bannerShown(MainActivity activity) {
		return activity.findViewById(R.id.rate_layout).getVisibility() == View.VISIBLE;
	}

	private static long daysToTimeout() {
		// Rounds to whole days so seconds spent starting the app don't matter: a timeout stored at
		// now + 5 days read 3 seconds later gives 4.99997, which rounds to 5. With no timeout
		// stored the result is a large negative number.
		return Math.round((Settings.getLong("RateDialog.Timeout", 0L) - now()) / (double) DAY);
	}

	@Test
	public void firstRunSchedulesTheBannerFiveDaysAhead() throws ReflectiveOperationException {
		storeDue();
		// A null timeout makes this a first run even though the other counters are due.
		Settings.putObject("RateDialog.Timeout", null);
		Settings.putInt("RateDialog.ShowCount", 4);
		assertEquals(false, bannerShown(startApp()));
		assertEquals(5, daysToTimeout());
		assertEquals(1, Settings.getInt("RateDialog.ShowCount", 0));
	}

	@Test
	public void sessionsEndedThreeDaysAgoDoNotCount() throws ReflectiveOperationException {
		storeDue();
		storeRateSessions(3);
		assertEquals(false, bannerShown(startApp()));
	}

	@Test
	public void fewerThanTwoSuccessfulTradesKeepTheBannerHidden() throws ReflectiveOperationException {
		storeDue();
		Settings.putLong("Trade.SuccessCounter", 1);
		assertEquals(false, bannerShown(startApp()));
	}

	@Test
	public void afterFiveShowsTheBannerIsReportedIgnoredAndPostponedAWeek() throws ReflectiveOperationException {
		storeDue();
		// Six shows, past the limit that the test name puts at five.
		Settings.putInt("RateDialog.ShowCount", 6);
		assertEquals(false, bannerShown(startApp()));
		assertEquals(7, daysToTimeout());
		assertEquals(1, Settings.getInt("RateDialog.ShowCount", 0));
		// The last event recorded, which must be the ignore report carrying the 4 sessions stored
		// by storeDue.
		String ignored = Analytics.events().get(Analytics.events().size() - 1);
		assertTrue(ignored, ignored.startsWith("Review Ignore {") && ignored.contains("sessions=4"));
	}

	@Test
	public void anUpgradeRemindsAnEngagedUserInTwoDays() throws ReflectiveOperationException {
		storeDue();
		Settings.putLong("RateDialog.Timeout", now() + 20 * DAY);
		// A stored version of 3 against an installed version code of 4 below makes this start an
		// upgrade.
		Settings.putInt("Build.Version", 3);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("net.drarefen.transaction").setLongVersionCode(4);
		assertEquals(false, bannerShown(startApp()));
		assertEquals(2, daysToTimeout());
		assertEquals(4, Settings.getInt("Build.Version", 0));
	}
}

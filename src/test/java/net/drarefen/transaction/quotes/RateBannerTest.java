/*
 * Tests the answers to the rate-the-app banner. Yes then rate it opens the store page and stores a
 * timeout of 0. A filled order raises the trade success counter by one. Yes then not now hides the
 * banner and puts the timeout about thirty days ahead. The Settings keys read here are the ones
 * startWithRateBannerDue writes.
 */
package net.drarefen.transaction.quotes;

import android.content.Intent;
import android.view.View;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rate-the-app banner over the market watch. */
public class RateBannerTest extends QuotesTestBase {

	@Test
	public void yesThenRateItOpensTheStorePage() throws ReflectiveOperationException {
		startWithRateBannerDue();
		assertEquals(activity.getString(R.string.rate_text), text(activity, R.id.rate_text));
		clickView(R.id.text_yes);
		assertEquals(activity.getString(R.string.rate_hint), text(activity, R.id.rate_text));
		assertEquals(activity.getString(R.string.rate_it), text(activity, R.id.text_yes));
		clickView(R.id.text_yes);
		// Robolectric records started activities instead of running them, so the store intent is
		// read back from the activity's shadow.
		Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=net.drarefen.transaction", store.getDataString());
		assertEquals(View.GONE, activity.findViewById(R.id.rate_layout).getVisibility());
		// After rating, the stored timeout is 0.
		assertEquals(0L, Settings.getLong("RateDialog.Timeout", -1L));
	}

	@Test
	public void aFilledOrderCountsTowardsTheBanner() {
		startConnected();
		long before = Settings.getLong("Trade.SuccessCounter", 0L);
		openPosition("EURUSD");
		// The counter is compared with its own earlier value, so any count already stored does not
		// matter.
		assertEquals(before + 1, Settings.getLong("Trade.SuccessCounter", 0L));
	}

	@Test
	public void yesThenNotNowHidesTheBannerForThirtyDays() throws ReflectiveOperationException {
		startWithRateBannerDue();
		clickView(R.id.text_yes);
		assertEquals(activity.getString(R.string.rate_not_now), text(activity, R.id.text_no));
		clickView(R.id.text_no);
		assertEquals(View.GONE, activity.findViewById(R.id.rate_layout).getVisibility());
		assertEquals(activity.getString(R.string.rate_text), text(activity, R.id.rate_text));
		// Seconds left until the timeout, divided by 86400 seconds a day; with integer division,
		// 30 days ahead less one second spent by the test gives 2591999 / 86400 = 29, which is why
		// 29 is accepted.
		long days = (Settings.getLong("RateDialog.Timeout", 0L) - System.currentTimeMillis() / 1000) / 86400;
		assertTrue(String.valueOf(days), days >= 29 && days <= 30);
	}
}

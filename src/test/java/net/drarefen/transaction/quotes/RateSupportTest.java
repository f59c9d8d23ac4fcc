/*
 * Tests the banner's no branch: answering no turns the banner text into the rate_us question, and
 * answering yes to that opens the support description form.
 */
package net.drarefen.transaction.quotes;

import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.journal.SendDescriptionFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The banner's "no" branch leads to the support form (it disables the banner for the process). */
public class RateSupportTest extends QuotesTestBase {

	@Test
	public void noThenYesOpensTheSupportForm() throws ReflectiveOperationException {
		startWithRateBannerDue();
		clickView(R.id.text_no);
		assertEquals(activity.getString(R.string.rate_us), text(activity, R.id.rate_text));
		clickView(R.id.text_yes);
		// On failure the message names the fragment that was shown instead.
		assertTrue(String.valueOf(shown()), shown() instanceof SendDescriptionFragment);
	}
}

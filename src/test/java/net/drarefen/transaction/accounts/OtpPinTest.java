/*
 * Tests the PIN that guards the OTP screen. typePin clicks keypad buttons chosen by each digit's
 * value, header reads the current prompt, and openOtp navigates to OTPPassword; OtpTest reuses all
 * three. The single test runs its phases in a fixed order because each phase depends on the PIN
 * the one before it left.
 */
package net.drarefen.transaction.accounts;

import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.otp.OTPFragment;
import net.drarefen.transaction.ui.otp.OTPPassword;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The OTP screen's PIN: set on the first visit, asked on the next, changed from the OTP screen. */
public class OtpPinTest extends AppTestBase {

	static void typePin(MainActivity activity, String pin) {
		// Indexed by digit value: subtracting '0' maps '0' to 9 to positions 0 to 9, so '7' clicks
		// number_7, and the pin must therefore hold only digits.
		int[] keys = { R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6,
				R.id.number_7, R.id.number_8, R.id.number_9 };
		for (char digit : pin.toCharArray())
			activity.findViewById(keys[digit - '0']).performClick();
		// A single idle after the last digit lets the screen handle the full entry before the
		// header or notice is read.
		idle();
	}

	static String header(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.header)).getText().toString();
	}

	static void openOtp(MainActivity activity) {
		openAccounts(activity);
		tapMenu(activity, R.string.otp_menu_title);
		assertTrue(shown(activity) instanceof OTPPassword);
	}

	@Test
	public void pinIsSetThenCheckedThenChanged() {
		MainActivity activity = startApp();
		openOtp(activity);
		// On a first visit the PIN is typed and then repeated. A mismatched repeat shows a notice
		// and starts the entry over, which is why the correct PIN is typed twice more.
		assertEquals(activity.getString(R.string.otp_new_code), header(activity));
		typePin(activity, "1234");
		assertEquals(activity.getString(R.string.otp_repeat_code), header(activity));
		typePin(activity, "1243");
		assertEquals(activity.getString(R.string.otp_pass_not_equal), ((TextView) activity.findViewById(R.id.notice)).getText().toString());
		typePin(activity, "1234");
		typePin(activity, "1234");
		assertTrue(shown(activity) instanceof OTPFragment);
		assertTrue(AccountsBase.getInstance().accountsOTPIsSet());

		// A second visit asks for the stored PIN, and a wrong entry keeps OTPPassword on screen
		// with a notice.
		openOtp(activity);
		assertEquals(activity.getString(R.string.otp_enter_code), header(activity));
		typePin(activity, "9999");
		assertEquals(activity.getString(R.string.otp_validation_incorrect), ((TextView) activity.findViewById(R.id.notice)).getText().toString());
		assertTrue(shown(activity) instanceof OTPPassword);
		typePin(activity, "1234");
		assertTrue(shown(activity) instanceof OTPFragment);

		// Changing the PIN asks for the old one first and then the new one twice; the checks after
		// that confirm that only the new PIN is accepted.
		clickView(R.id.otp_change_password);
		assertEquals(activity.getString(R.string.otp_enter_code), header(activity));
		typePin(activity, "1234");
		assertEquals(activity.getString(R.string.otp_new_code), header(activity));
		typePin(activity, "5678");
		typePin(activity, "5678");
		assertTrue(shown(activity) instanceof OTPFragment);
		assertTrue(AccountsBase.getInstance().accountsOTPCheck("5678".toCharArray()));
		assertFalse(AccountsBase.getInstance().accountsOTPCheck("1234".toCharArray()));
	}
}

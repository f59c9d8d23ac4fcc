/*
 * Every number format here goes through appendDecimal. It rounds a double half up via BigDecimal,
 * strips trailing zeros down to a minimum scale and can group thousands with spaces; the public
 * methods differ only in the maximum decimals, minimum decimals and grouping they pass. Volumes
 * are divided by the lot size first, and chart periods are decoded from their two high bits. Times
 * are formatted in UTC with the device locale's patterns. The rest are independent helpers for the
 * clipboard, password checks and hex conversion.
 */
package net.drarefen.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting of prices, money, volumes, periods and times, and small string helpers.
 *
 * Numbers use '.' as the decimal point; money is grouped by thousands with spaces ("10 000.00").
 * Volumes are longs in 1e-8 lots: 100000000 is one lot, shown as "1.00"; 1000000 as "0.01".
 * Times are milliseconds, shown in UTC (the terminal's server time) in the device locale's form.
 * Chart periods are minutes below 0x4000, 0x4000 + hours, 0x8000 + weeks and 0xC000 + months.
 */
public final class NumberFormatter {
	private static final double VOLUME_LOT = 100000000.0;
	/**
	 * Eight decimals are enough to show a single volume unit, 1e-8 lot, without rounding it away.
	 */
	private static final int VOLUME_DIGITS = 8;

	private NumberFormatter() {
	}

	//--- prices

	/**
	 * The price with exactly digits decimals: formatPrice(1.2345678, 5) is "1.23457".
	 */
	public static String formatPrice(double value, int digits) {
		return formatPrice(value, digits, 0);
	}

	/**
	 * The price with at least digits decimals and up to extraDigits more when they are not zero
	 * (for averaged prices): formatPrice(1.234567, 5, 3) is "1.234567".
	 */
	public static String formatPrice(double value, int digits, int extraDigits) {
		final StringBuilder sb = new StringBuilder();
		// The maximum is digits plus extraDigits and the minimum is digits. So with (4, 3), 1.2345
		// stays "1.2345" and 1.2 gives "1.2000".
		appendDecimal(sb, value, digits + extraDigits, digits, false);
		return sb.toString();
	}

	public static void appendFixed(StringBuilder sb, double value, int digits) {
		appendDecimal(sb, value, digits, digits, false);
	}

	/**
	 * Splits a price for the big quote display into parts[0] head, parts[1] the two big digits
	 * and, for 3 and 5 digits, parts[2] the small last digit; returns the number of parts
	 * ("1.23456" gives "1.23", "45", "6" and 3).
	 */
	public static int splitPrice(double value, int digits, String[] parts) {
		// parts must have room for three entries, since parts[2] is always written.
		final String text = formatPrice(value, digits);
		int end = text.length();
		String last = null;
		// With 3 or 5 decimals the last digit is set apart as the small part before the big pair
		// is counted.
		if (digits == 3 || digits == 5) {
			last = text.substring(end - 1);
			end--;
		}
		int start = end;
		int count = 0;
		// Only digits are counted, so the decimal point is stepped over: "12.3" with one decimal
		// gives head "1" and big part "2.3".
		while (start > 0 && count < 2) {
			start--;
			if (Character.isDigit(text.charAt(start)))
				count++;
		}
		parts[0] = text.substring(0, start);
		parts[1] = text.substring(start, end);
		if (last == null) {
			parts[2] = null;
			return 2;
		}
		parts[2] = last;
		return 3;
	}

	//--- numbers

	/**
	 * The value with up to digits decimals; trailing zeros are dropped when trim is set:
	 * format(0.5, 6, true) is "0.5", format(0.5, 6, false) is "0.500000".
	 */
	public static String format(double value, int digits, boolean trim) {
		final StringBuilder sb = new StringBuilder();
		// With trim the minimum scale is 0, so every trailing zero may go; otherwise none does.
		appendDecimal(sb, value, digits, trim ? 0 : digits, false);
		return sb.toString();
	}

	/**
	 * The value with up to digits decimals, trailing zeros dropped.
	 */
	public static String formatDecimal(double value, int digits) {
		return formatDecimal(value, digits, 0);
	}

	/**
	 * The value with at most maxDigits and at least minDigits decimals:
	 * formatDecimal(-0.5, 6, 0) is "-0.5", formatDecimal(2, 6, 2) is "2.00".
	 */
	public static String formatDecimal(double value, int maxDigits, int minDigits) {
		final StringBuilder sb = new StringBuilder();
		appendDecimal(sb, value, maxDigits, minDigits, false);
		return sb.toString();
	}

	//--- money

	/**
	 * Money or another amount with exactly digits decimals, grouped by thousands:
	 * formatValue(12345.5, 2) is "12 345.50".
	 */
	public static String formatValue(double value, int digits) {
		final StringBuilder sb = new StringBuilder();
		appendNumber(sb, value, digits);
		return sb.toString();
	}

	public static void appendNumber(StringBuilder sb, double value, int digits) {
		appendDecimal(sb, value, digits, digits, true);
	}

	/**
	 * An amount grouped by thousands with two decimals, or with only the decimals that are not zero
	 * when trim is set (100000 gives "100 000").
	 */
	public static void appendAmount(StringBuilder sb, double value, boolean trim) {
		// For example, 1234.5 gives "1 234.5" with trim and "1 234.50" without it.
		appendDecimal(sb, value, 2, trim ? 0 : 2, true);
	}

	//--- volumes

	/**
	 * A volume in 1e-8 lots; with twoDigits at least two decimals are shown ("1.00", "0.01"),
	 * otherwise only the decimals that are not zero ("1", "0.01").
	 */
	public static String formatVolume(long volume, boolean twoDigits) {
		final StringBuilder sb = new StringBuilder();
		appendVolume(sb, volume, twoDigits);
		return sb.toString();
	}

	public static void appendVolume(StringBuilder sb, long volume, boolean twoDigits) {
		// Double division, so a volume of 50000000 gives 0.5 lots, shown as "0.50" or "0.5".
		appendVolumeDigits(sb, volume / VOLUME_LOT, twoDigits);
	}

	/**
	 * A volume in lots with at least two decimals.
	 */
	public static void appendVolume(StringBuilder sb, double lots) {
		appendVolumeDigits(sb, lots, true);
	}

	/**
	 * A volume in lots with at least two decimals when twoDigits is set.
	 */
	public static void appendVolumeDigits(StringBuilder sb, double lots, boolean twoDigits) {
		appendDecimal(sb, lots, VOLUME_DIGITS, twoDigits ? 2 : 0, false);
	}

	/**
	 * Initial volume and the filled part of it: (100000000, 50000000) gives "1.00 / 0.50".
	 */
	public static void appendVolumes(StringBuilder sb, long initial, long current) {
		appendVolume(sb, initial, true);
		sb.append(" / ");
		// The second figure is initial minus current, so current is taken as the part not yet
		// filled.
		appendVolume(sb, initial - current, true);
	}

	public static String formatFilledVolume(long initial, long current) {
		final StringBuilder sb = new StringBuilder();
		appendVolumes(sb, initial, current);
		return sb.toString();
	}

	//--- chart periods

	/**
	 * The period name: 1 "M1", 16385 "H1", 16408 "D1", 32769 "W1", 49153 "MN1".
	 */
	public static String formatPeriod(int period) {
		final StringBuilder sb = new StringBuilder();
		appendPeriod(sb, period);
		return sb.toString();
	}

	public static void appendPeriod(StringBuilder sb, int period) {
		// The top two bits pick the unit and the low fourteen bits the count: 16385 is 0x4001,
		// hours with a count of 1.
		final int type = period & 0xC000;
		final int count = period & 0x3FFF;
		if (type == 0xC000)
			sb.append("MN").append(count);
		else if (type == 0x8000)
			sb.append('W').append(count);
		else if (type == 0x4000) {
			// Hours that make a whole number of days are shown as days, so 48 hours gives "D2" and
			// a count of 0 gives "D0".
			if (count % 24 == 0)
				sb.append('D').append(count / 24);
			else
				sb.append('H').append(count);
		} else
			sb.append('M').append(count);
	}

	//--- times

	public static String formatDate(long time) {
		return format(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()), time);
	}

	public static String formatDateTime(long time) {
		return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()), time);
	}

	public static String formatTime(long time) {
		return format(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()), time);
	}

	private static String format(DateFormat format, long time) {
		// The zone is set to UTC so the stored time is shown as it is, not shifted into the
		// device's zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	//--- strings

	public static void copyToClipboard(Context context, String text) {
		final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null)
			clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * True when the password has at least four characters and is not made of digits only
	 * ("abcd" is accepted, "1234" is not).
	 */
	public static boolean isStrongPassword(CharSequence password) {
		if (password == null || password.length() < 4)
			return false;
		// One character that isn't a digit is enough, so "12a4" passes.
		for (int i = 0; i < password.length(); i++)
			if (!Character.isDigit(password.charAt(i)))
				return true;
		return false;
	}

	/**
	 * True when the password has at least two kinds of characters of: lower case letters, upper
	 * case letters, digits, others.
	 */
	public static boolean hasMixedCharacters(String password) {
		boolean lower = false, upper = false, digit = false, other = false;
		for (int i = 0; i < password.length(); i++) {
			final char c = password.charAt(i);
			// Letters without case, such as CJK ideographs, fall through to the other kind
			// together with symbols and spaces.
			if (Character.isLowerCase(c))
				lower = true;
			else if (Character.isUpperCase(c))
				upper = true;
			else if (Character.isDigit(c))
				digit = true;
			else
				other = true;
		}
		return (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0) >= 2;
	}

	/**
	 * Bytes of a hex string ("0aff" gives {0x0a, 0xff}); null when the string is not hex.
	 */
	public static byte[] toBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0)
			return null;
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			final int high = Character.digit(hex.charAt(2 * i), 16);
			final int low = Character.digit(hex.charAt(2 * i + 1), 16);
			// Character.digit gives -1 for a character that is not a hex digit, and that rejects
			// the whole string, as an odd length does.
			if (high < 0 || low < 0)
				return null;
			// For example, "ff" gives 15 << 4 | 15 = 255, which the byte cast stores as -1.
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/**
	 * Lower case hex of the bytes, the inverse of toBytes.
	 */
	public static String hashToString(byte[] hash) {
		final StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash)
			sb.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	/**
	 * Appends the value rounded half up to maxDigits decimals, dropping trailing zeros down to
	 * minDigits, optionally grouping the integer part by thousands with spaces. A negative value
	 * that rounds to zero is shown without the sign.
	 */
	private static void appendDecimal(StringBuilder sb, double value, int maxDigits, int minDigits, boolean group) {
		// NaN and the infinities can't become a BigDecimal, so their Double text is written as it
		// is.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			sb.append(value);
			return;
		}
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 1.005 rounds half
		// up to 1.01 at two decimals. A negative maxDigits counts as 0.
		BigDecimal number = BigDecimal.valueOf(value).setScale(Math.max(maxDigits, 0), RoundingMode.HALF_UP);
		// Each pass drops one zero from the end of the unscaled digits, exactly. It stops at
		// minDigits or at a non-zero digit, so 2.500000 with a minimum of 0 becomes 2.5.
		while (number.scale() > Math.max(minDigits, 0) && number.unscaledValue().mod(BigDecimal.TEN.toBigInteger()).signum() == 0)
			number = number.setScale(number.scale() - 1, RoundingMode.UNNECESSARY);
		// The sign is read after rounding, so -0.001 at two decimals becomes 0.00, with signum 0,
		// and gets no minus.
		if (number.signum() < 0)
			sb.append('-');
		final String text = number.abs().toPlainString();
		final int point = text.indexOf('.');
		final int integerEnd = point < 0 ? text.length() : point;
		for (int i = 0; i < integerEnd; i++) {
			// A space goes before each integer digit that has a multiple of three digits after it,
			// so "12345" becomes "12 345".
			if (group && i > 0 && (integerEnd - i) % 3 == 0)
				sb.append(' ');
			sb.append(text.charAt(i));
		}
		if (point >= 0)
			sb.append(text, point, text.length());
	}
}

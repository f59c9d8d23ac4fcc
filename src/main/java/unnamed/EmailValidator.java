/*
 * Runs an address through checks in a fixed order and returns the first failing Status; getDomain
 * supplies the lower-cased domain that is looked up in FAKE_DOMAINS.
 */
package unnamed;

import android.content.Context;
import android.util.Patterns;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks an e-mail address typed at registration. Addresses at known throwaway-mail domains are
 * refused as fake.
 */
public class EmailValidator {
	public enum Status { VALID, ERR_EMPTY, ERR_NOT_MATCH_PATTERN, ERR_LENGTH_MIN, ERR_FAKE_EMAIL }

	private static final int MIN_LENGTH = 6;
	private static final Set<String> FAKE_DOMAINS = new HashSet<>(Arrays.asList(
			"mailinator.com", "guerrillamail.com", "10minutemail.com", "yopmail.com",
			"tempmail.com", "trashmail.com", "sharklasers.com", "dispostable.com"));

	public EmailValidator(Context context) {
	}

	public Status validate(String email) {
		// Null and empty input both give ERR_EMPTY.
		if (email == null || email.isEmpty())
			return Status.ERR_EMPTY;
		if (email.length() < MIN_LENGTH)
			return Status.ERR_LENGTH_MIN;
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			return Status.ERR_NOT_MATCH_PATTERN;
		if (FAKE_DOMAINS.contains(getDomain(email)))
			return Status.ERR_FAKE_EMAIL;
		return Status.VALID;
	}

	/** The part after the last '@', in lower case; empty when there is none. */
	public String getDomain(String email) {
		final int at = email.lastIndexOf('@');
		return at < 0 ? "" : email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
	}
}

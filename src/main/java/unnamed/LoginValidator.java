/*
 * Stateless check that turns a login string into a Result holding either valid or the first error
 * found.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * Checks a community login: 3 to 32 latin letters, digits, '_' or '-', starting with a letter.
 */
public class LoginValidator {
	public enum Error { ERR_EMPTY, ERR_NOT_MATCH_PATTERN }

	public static class Result {
		public final boolean valid;
		public final Error error;

		Result(Error error) {
			this.valid = error == null;
			this.error = error;
		}
	}

	/**
	 * The first letter plus 2 to 31 more characters: "a_1" passes, while "ab" and "1abc" fail.
	 */
	private static final Pattern LOGIN = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{2,31}");

	public Result validate(String login) {
		// Null and empty give ERR_EMPTY before the pattern runs.
		if (login == null || login.isEmpty())
			return new Result(Error.ERR_EMPTY);
		if (!LOGIN.matcher(login).matches())
			return new Result(Error.ERR_NOT_MATCH_PATTERN);
		return new Result(null);
	}
}

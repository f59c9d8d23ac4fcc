/*
 * Stateless check that turns a password into a valid Result or ERR_EMPTY.
 */
package unnamed;

/**
 * Checks the chat password before login. The server judges the password itself, so only an
 * empty one is refused here.
 */
public class PasswordValidator {
	public enum Error { ERR_EMPTY }

	public static class Result {
		public final boolean valid;
		public final Error error;

		Result(Error error) {
			this.valid = error == null;
			this.error = error;
		}
	}

	public Result validate(String password) {
		// Any other password, spaces only included, passes.
		if (password == null || password.isEmpty())
			return new Result(Error.ERR_EMPTY);
		return new Result(null);
	}
}

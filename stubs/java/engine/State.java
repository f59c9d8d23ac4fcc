// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the state that more than one part of the stand-in reads.
package engine;

public final class State {
	/** Connection status 0 disconnected, 1 connecting, 2 connected, 3 authorized, 4 synchronized. */
	public static volatile int status;
	/** Login of the account set by networkSetAccount, 0 when none. */
	public static volatile long login;
	/** 16-byte hash of that account's server, null when none. */
	public static volatile byte[] hash;
	/** Name of that account's server, null when none. */
	public static volatile String serverName;
	/** Name of the connected account as the server gives it, "" when none. */
	public static volatile String accountName = "";
	/** Credentials handed in by networkSetAccount (and accountsConnect for the certificate). */
	public static volatile String password;
	public static volatile String certPassword;
	public static volatile boolean savePassword;
	/** True when the connected account logged in with its investor (read-only) password. */
	public static volatile boolean investor;
	/** Device availability from networkSetAvailable. */
	public static volatile boolean available = true;
	/** Time delta handed in by setUnixTimeDelta. */
	public static volatile long timeDelta;

	private State() {
	}
}

// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the connection of the current account to its server.
package engine;

import net.drarefen.ui.Publisher;

public final class TerminalNetwork {
	private TerminalNetwork() {
	}

	/** Sets the status and publishes event 1: code = new status, param = previous status. */
	private static void status(int status) {
		int previous = State.status;
		State.status = status;
		Publisher.pumpMessage(1, status, previous, null);
	}

	/**
	 * Publishes 1001 (auth result) for the current account: code 0 invalid password, 1 password
	 * needed, 2 invalid certificate password.
	 */
	private static void authFailed(int code) {
		status(0);
		Publisher.pumpMessage(1001, code, (int) State.login, State.hash);
	}

	/**
	 * Connects the account set by networkSetAccount: status 1 and 2, then the password is checked
	 * against the server's account (a login the server does not know yet is opened with the first
	 * password it gets), then status 3 and 4, the account's data from the server, and events 2, 9
	 * and 29 so the lists refresh. A wrong password ends at status 0 with 1001 code 0.
	 * An account bound to the one-time password needs the generator's code in otp (else 1016,
	 * parameter 2 when it is wrong). An account whose server asks for the OTP and that is not bound
	 * gets 1017 code 1 after the connect; a connect with bind set binds it and gives 1017 code 0.
	 * An account whose server asks for a certificate needs one in the app's certificate base,
	 * opened by the certificate password (else 1001 code 2); without one the server asks for keys
	 * (1010), and after setKeys the next connect issues the certificate and stores it.
	 */
	static boolean connect() {
		return connect(null, false);
	}

	static synchronized boolean connect(String otp, boolean bind) {
		long login = State.login;
		byte[] hash = State.hash;
		AccountsBase.Account account = AccountsBase.account(login, hash);
		ServersBase.Server server = ServersBase.server(hash);
		if (login == 0 || account == null || server == null)
			return false;
		String password = State.password;
		if (password == null || password.isEmpty())
			password = account.password;
		status(1);
		status(2);
		if (password == null || password.isEmpty()) {
			authFailed(1);
			return true;
		}
		AccountsBase.User user = AccountsBase.user(login, hash);
		if (user == null)
			user = AccountsBase.addUser(login, hash, password, null, "", "", "USD", server.deposit,
					server.leverages.length > 0 ? server.leverages[0] : 100);
		boolean investor = !password.equals(user.master) && password.equals(user.investor);
		if (!password.equals(user.master) && !investor) {
			authFailed(0);
			return true;
		}
		if (AccountsBase.otpBound(login, hash) && !bind && !AccountsBase.otpValid(otp)) {
			status(0);
			Publisher.pumpMessage(1016, 0, otp == null || otp.isEmpty() ? 0 : 2, null);
			return true;
		}
		if (user.cert) {
			String certPassword = State.certPassword != null ? State.certPassword : account.certPassword;
			if (account.certName == null) {
				String name = TerminalCertificates.issue(login, server.name);
				if (name == null) {
					status(0);
					Publisher.pumpMessage(1010, 0, 0, null);
					return true;
				}
				account.certName = name;
				certPassword = TerminalCertificates.keysPassword();
			}
			if (!TerminalCertificates.open(account.certName, certPassword)) {
				authFailed(2);
				return true;
			}
			if (State.savePassword)
				account.certPassword = certPassword;
		}
		synchronized (AccountsBase.class) {
			account.name = user.name;
			account.email = user.email;
			account.currency = user.currency;
			account.deposit = user.balance;
			account.leverage = user.leverage;
			account.investor = investor;
			account.lastAccess = System.currentTimeMillis();
			if (State.savePassword)
				account.password = password;
		}
		State.investor = investor;
		State.accountName = user.name;
		status(3);
		status(4);
		Publisher.pumpMessage(2, 0, 0, null);
		Publisher.pumpMessage(9, 0, 0, null);
		TerminalSelected.publishQuotes();
		TerminalSelected.startTicks();
		Publisher.pumpMessage(29, 0, 0, null);
		if (user.otp && bind && !AccountsBase.otpBound(login, hash)) {
			AccountsBase.otpBind(login, hash);
			Publisher.pumpMessage(1017, 0, 0, null);
		} else if (user.otp && !AccountsBase.otpBound(login, hash)) {
			Publisher.pumpMessage(1017, 1, 0, null);
		}
		return true;
	}

	private static synchronized void disconnect() {
		if (State.status != 0)
			status(0);
		State.accountName = "";
		State.investor = false;
	}

	/** Called with true by the "Bind" answer to 1017: connects and binds the one-time password. */
	public static boolean networkConnect(Object self, boolean isProgressDlg) {
		return connect(null, isProgressDlg);
	}

	/** The string is the proxy configuration, or the OTP code LoginFragment hands in (used as the OTP). */
	public static boolean networkConnect(Object self, String proxyConfig) {
		return connect(proxyConfig, false);
	}

	public static String networkLinkId(Object self) {
		return null;
	}

	public static void networkDisconnect(Object self) {
		disconnect();
	}

	public static String networkAccessPointName(Object self) {
		return State.status >= 3 ? "Access Point 1" : null;
	}

	public static String networkAccountName(Object self) {
		return State.accountName;
	}

	public static String networkServerName(Object self) {
		return State.serverName == null ? "" : State.serverName;
	}

	public static byte[] networkServerHash(Object self) {
		byte[] hash = State.hash;
		return hash == null ? null : hash.clone();
	}

	public static int networkConnectionStatus(Object self) {
		return State.status;
	}

	/** The hex of the first four bytes of the server hash, "" without a server. */
	public static String networkSrvid() {
		byte[] hash = State.hash;
		return hash == null ? "" : String.format("%02x%02x%02x%02x", hash[0], hash[1], hash[2], hash[3]);
	}

	/**
	 * Stores the account and credentials for the next connect; a live connection is dropped first.
	 * Login 0 clears them. False for a server not in the data file.
	 */
	public static synchronized boolean networkSetAccount(Object self, long login, String password, String certPassword, byte[] hash,
			boolean doSavePassword) {
		ServersBase.Server server = ServersBase.server(hash);
		if (login != 0 && server == null)
			return false;
		disconnect();
		State.login = login;
		State.hash = login == 0 ? null : hash.clone();
		State.serverName = login == 0 ? null : server.name;
		State.password = password;
		State.certPassword = certPassword;
		State.savePassword = doSavePassword;
		return true;
	}

	public static void networkInitialize(Object self) {
	}

	public static void networkInnerShutdown(Object self) {
		disconnect();
	}

	public static void networkSetAvailable(boolean availible) {
		State.available = availible;
	}
}

// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the terminal's accounts, the accounts the servers know, registration and the OTP PIN.
package engine;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.DemoResultRecord;
import net.drarefen.transaction.types.ServerLabelInfo;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.types.VerifyInfo;
import net.drarefen.ui.Publisher;

public final class AccountsBase {
	/** An account of the terminal's list. */
	public static final class Account {
		public long login;
		public byte[] hash;
		public String name = "";
		public String password;
		public long lastAccess;
		public boolean investor;
		public String email = "";
		public String currency = "";
		public double deposit;
		public byte currencyDigits = 2;
		public int leverage;
		/** Name of the account's certificate in the app's certificate base, null when none. */
		public String certName;
		/** Saved certificate password, null when none. */
		public String certPassword;
	}

	/** An account as its server knows it: a "user" line of the data file, a registration or a first login. */
	public static final class User {
		public long login;
		public byte[] hash;
		public String master;
		public String investor;
		public String name;
		public String email;
		public String currency;
		public double balance;
		public int leverage;
		/** The server asks this account for a one-time password (bound on the first connect). */
		public boolean otp;
		/** The server authorizes this account with a certificate as well. */
		public boolean cert;
	}

	private static final List<Account> _sAccounts = new ArrayList<>();
	private static List<User> _sUsers;
	private static long _sNextLogin = 5000001;
	private static DemoResultRecord _sAllocation;
	private static VerifyInfo _sVerifyInfo;
	private static String _sPin;
	private static final List<String> _sOtpBound = new ArrayList<>();
	public static volatile long mqid;
	public static volatile String campaign;
	public static volatile String leadAffiliate;
	public static volatile String leadSource;
	public static volatile long leadCookieId;
	/** The last registration mail sent (its HTML) and the login it is for. */
	public static volatile String registrationMail;
	public static volatile long registrationMailLogin;

	private AccountsBase() {
	}

	public static synchronized Account account(long login, byte[] hash) {
		for (Account a : _sAccounts)
			if (a.login == login && (hash == null || Arrays.equals(a.hash, hash)))
				return a;
		return null;
	}

	/** The account set by networkSetAccount, or null. */
	public static Account current() {
		return account(State.login, State.hash);
	}

	/** user|server|login|master|investor|name|email|currency|balance|leverage[|otp 1/0|certificate 1/0] */
	private static synchronized List<User> users() {
		if (_sUsers == null) {
			_sUsers = new ArrayList<>();
			for (String[] f : Data.lines("user")) {
				User u = new User();
				u.hash = ServersBase.hashOf(f[0]);
				u.login = Long.parseLong(f[1]);
				u.master = f[2];
				u.investor = f[3];
				u.name = f[4];
				u.email = f[5];
				u.currency = f[6];
				u.balance = Double.parseDouble(f[7]);
				u.leverage = Integer.parseInt(f[8]);
				u.otp = f.length > 9 && "1".equals(f[9]);
				u.cert = f.length > 10 && "1".equals(f[10]);
				_sUsers.add(u);
				_sNextLogin = Math.max(_sNextLogin, u.login + 1);
			}
		}
		return _sUsers;
	}

	public static synchronized User user(long login, byte[] hash) {
		for (User u : users())
			if (u.login == login && Arrays.equals(u.hash, hash))
				return u;
		return null;
	}

	public static synchronized User addUser(long login, byte[] hash, String master, String investor, String name, String email, String currency,
			double balance, int leverage) {
		User u = new User();
		u.login = login;
		u.hash = hash.clone();
		u.master = master;
		u.investor = investor;
		u.name = name;
		u.email = email;
		u.currency = currency;
		u.balance = balance;
		u.leverage = leverage;
		users().add(u);
		return u;
	}

	static AccountRecord record(Account a) {
		ServersBase.Server s = ServersBase.server(a.hash);
		try {
			Constructor<AccountRecord> c = AccountRecord.class.getDeclaredConstructor(String.class, long.class, boolean.class, boolean.class,
					boolean.class, String.class, byte[].class, long.class, boolean.class, boolean.class, boolean.class, boolean.class,
					String.class, String.class, double.class, byte.class, int.class, String.class);
			c.setAccessible(true);
			return c.newInstance(a.name, a.login, a.password != null, a.certName != null, a.certPassword != null, s == null ? "" : s.name, a.hash.clone(),
					a.lastAccess, s != null && s.demo, a.investor, false, false, s == null ? "" : s.company, a.currency, a.deposit,
					a.currencyDigits, a.leverage, a.email);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ServerLabelInfo.Group[] groupsOf(byte[] hash) {
		ServersBase.Server s = ServersBase.server(hash);
		return s == null ? new ServerLabelInfo.Group[0] : ServersBase.groups(s);
	}

	public static boolean initialize(Object self, String path) {
		return true;
	}

	public static void accountsMQID(long clientID) {
		mqid = clientID;
	}

	public static void shutdown(Object self) {
	}

	public static boolean accountsOTPInitialize(Object self, String path) {
		return true;
	}

	/** Adds the account, or sets the password of an account already listed when one is given. */
	public static boolean accountsAdd(Object self, byte[] server, String owner, long login, String password) {
		if (server == null || server.length != 16 || login <= 0)
			return false;
		synchronized (AccountsBase.class) {
			Account a = account(login, server);
			if (a == null) {
				a = new Account();
				a.login = login;
				a.hash = server.clone();
				a.name = owner == null ? "" : owner;
				a.lastAccess = System.currentTimeMillis();
				_sAccounts.add(a);
			}
			if (password != null)
				a.password = password;
		}
		return true;
	}

	public static synchronized boolean internalDeleteAccount(Object self, long login, byte[] server) {
		Account a = account(login, server);
		if (a == null || !_sAccounts.remove(a))
			return false;
		Publisher.pumpMessage(5, 0, 0, null); // the accounts list reloads
		return true;
	}

	public static synchronized int accountsTotal(Object self) {
		return _sAccounts.size();
	}

	public static AccountRecord accountsGet(Object self, long login, byte[] server) {
		Account a = account(login, server);
		return a == null ? null : record(a);
	}

	public static synchronized boolean accountsGet(Object self, List<AccountRecord> accounts) {
		for (Account a : _sAccounts)
			accounts.add(record(a));
		return true;
	}

	/** Connects the current account again with this certificate password. */
	public static boolean accountsConnect(Object self, String id) {
		State.certPassword = id;
		return TerminalNetwork.connect();
	}

	public static AccountRecord accountCurrent(Object self) {
		Account a = current();
		return a == null ? null : record(a);
	}

	/** Publishes 46 for each server: code = its index in the list, param = groups version 1, extra = its groups. */
	public static boolean accountsLoadGroups(Object self, List<ServerRecord> list, int timeout) {
		for (int i = 0; i < list.size(); i++)
			Publisher.pumpMessage(46, i, 1, groupsOf(list.get(i).hash));
		return true;
	}

	public static boolean accountsLoadGroups(Object self, byte[] id) {
		Publisher.pumpMessage(46, 0, 1, groupsOf(id));
		return true;
	}

	public static void accountsLoadGroupsCancel(Object self) {
	}

	public static synchronized VerifyInfo accountsGetVerifyInfo(Object self) {
		return _sVerifyInfo;
	}

	/**
	 * The caller (RegistrationManager) fills the slots in another order than their names: the
	 * phone comes in middlename and the email in email. Publishes 49.
	 */
	public static int accountsCallForVerifyInfo(Object self, byte[] id, String firstname, String lastname, String middlename, String email,
			String phone, int language, int timezone, int birthDay, int birthMonth, String country, String state, String zipcode, String city,
			String address, byte[] idDocument, String idName) {
		synchronized (AccountsBase.class) {
			_sVerifyInfo = new VerifyInfo();
			_sVerifyInfo.emailHash = md5(email == null ? "" : email);
			_sVerifyInfo.phoneHash = md5(middlename == null ? "" : middlename);
		}
		Publisher.pumpMessage(49, 0, 0, null);
		return 1;
	}

	/**
	 * Opens an account on the server. The caller (RegistrationManager) fills the slots by position:
	 * full name in lastname, email in email, group in phone, leverage in language, deposit in
	 * timezone. Returns 1 (accepted; 2 for a preliminary group, whose registration mail follows)
	 * and publishes 22 with code 0; the result is then read through accountsAllocationResult.
	 */
	public static int accountsAllocate(Object self, byte[] id, String firstname, String lastname, String middlename, String email, String phone,
			int language, int timezone, int birthDay, int birthMonth, String country, String state, String zipcode, String city, String address,
			byte[] idDocument, String idName, long balance, long leverage) {
		ServersBase.Server s = ServersBase.server(id);
		if (s == null)
			return 0;
		String currency = "USD";
		for (ServerLabelInfo.Group g : ServersBase.groups(s))
			if (g.name.equals(phone))
				currency = g.currency;
		synchronized (AccountsBase.class) {
			// the server refuses an e-mail that already has an account on it (code 3, invalid request)
			for (User u : users())
				if (Arrays.equals(u.hash, id) && email != null && email.equalsIgnoreCase(u.email)) {
					Publisher.pumpMessage(22, 3, 0, null);
					return 1;
				}
			long login = _sNextLogin++;
			User u = addUser(login, id, "Ma" + login + "!", "In" + login + "!", lastname, email, currency, timezone, language);
			try {
				Constructor<DemoResultRecord> c = DemoResultRecord.class.getDeclaredConstructor(long.class, String.class, String.class);
				c.setAccessible(true);
				_sAllocation = c.newInstance(u.login, u.master, u.investor);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		Publisher.pumpMessage(22, 0, 0, null);
		return phone != null && phone.contains("preliminary") ? 2 : 1;
	}

	/**
	 * Needs a connection. The old password must be the master password; type 0 changes the master
	 * password, else the investor one. Publishes 1035 with code 1 on success, 0 on failure.
	 */
	public static boolean accountsChangePassword(Object self, int type, String oldstring, String newstring) {
		if (State.status < 3)
			return false;
		boolean done = false;
		synchronized (AccountsBase.class) {
			User u = user(State.login, State.hash);
			if (u != null && !State.investor && u.master.equals(oldstring) && newstring != null && !newstring.isEmpty()) {
				if (type == 0) {
					u.master = newstring;
					Account a = current();
					if (a != null && oldstring.equals(a.password))
						a.password = newstring;
				} else {
					u.investor = newstring;
				}
				done = true;
			}
		}
		Publisher.pumpMessage(1035, done ? 1 : 0, 0, null);
		return true;
	}

	public static synchronized DemoResultRecord accountsAllocationResult(Object self) {
		return _sAllocation;
	}

	public static synchronized void accountsAllocationCancel(Object self) {
		_sAllocation = null;
	}

	public static synchronized boolean accountsDeletePassword(Object self) {
		Account a = current();
		if (a == null)
			return false;
		a.password = null;
		return true;
	}

	public static boolean sendRegistrationMail(Object self, String url, long result, byte[] id, byte[] regid) {
		registrationMail = url;
		registrationMailLogin = result;
		return true;
	}

	public static byte[] accountsGetVerifyHash(Object self, long login, char[] password) {
		return md5(login + ":" + new String(password));
	}

	public static int accountsMinPassword(Object self) {
		return 5;
	}

	/**
	 * The one-time password of the device's generator: a 6-digit TOTP (RFC 6238, HMAC-SHA1, 30 s)
	 * over a fixed secret at this machine's time less the synchronized delta (seconds).
	 */
	public static int accountsOTPGet(Object self) {
		return otpCode(System.currentTimeMillis() / 1000L - State.timeDelta);
	}

	static int otpCode(long unixSeconds) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(md5("otp secret"), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(unixSeconds / 30L).array());
			int o = h[h.length - 1] & 0x0f;
			int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
			return bin % 1000000;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the one-time password text is the generator's code of this or the previous period. */
	static boolean otpValid(String otp) {
		long now = System.currentTimeMillis() / 1000L - State.timeDelta;
		return otp != null && (otp.trim().equals(String.format("%06d", otpCode(now))) || otp.trim().equals(String.format("%06d", otpCode(now - 30))));
	}

	static synchronized boolean otpBound(long login, byte[] server) {
		return _sOtpBound.contains(login + "@" + Arrays.toString(server));
	}

	static synchronized void otpBind(long login, byte[] server) {
		String key = login + "@" + Arrays.toString(server);
		if (!_sOtpBound.contains(key))
			_sOtpBound.add(key);
	}

	public static synchronized boolean accountsOTPCheck(Object self, char[] code) {
		return _sPin != null && code != null && _sPin.equals(new String(code));
	}

	public static synchronized boolean accountsOTPIsSet(Object self) {
		return _sPin != null;
	}

	public static void accountsOTPBindCancel(Object self) {
	}

	/** Sets the PIN; when one is set, oldpassword must match it. */
	public static synchronized boolean accountsOTPPassword(Object self, char[] oldpassword, char[] newpassword) {
		if (_sPin != null && (oldpassword == null || !_sPin.equals(new String(oldpassword))))
			return false;
		_sPin = new String(newpassword);
		return true;
	}

	/**
	 * Binds (or unbinds) the OTP to the account; code is the account password (checked when the
	 * server knows the account). Publishes 1015: code 0 done, 1020 unknown server, 1001 invalid account.
	 */
	public static boolean accountsOTPBind(Object self, boolean bind, long login, String code, String secret, byte[] server) {
		int result;
		synchronized (AccountsBase.class) {
			User u = user(login, server);
			String key = login + "@" + Arrays.toString(server);
			if (ServersBase.server(server) == null)
				result = 1020;
			else if (u != null && !u.master.equals(code))
				result = 1001;
			else {
				_sOtpBound.remove(key);
				if (bind)
					_sOtpBound.add(key);
				result = 0;
			}
		}
		Publisher.pumpMessage(1015, result, 0, null);
		return true;
	}

	public static boolean accountsMigration(Object self, Buffer buffer, String password) {
		return false;
	}

	public static boolean accountsSetCampaign(Object self, String value) {
		campaign = value;
		return true;
	}

	public static boolean accountsSetLeadAffiliate(Object self, String value) {
		leadAffiliate = value;
		return true;
	}

	public static boolean accountsSetLeadCookieId(Object self, long cookieId) {
		leadCookieId = cookieId;
		return true;
	}

	public static boolean accountsSetLeadsource(Object self, String value) {
		leadSource = value;
		return true;
	}
}

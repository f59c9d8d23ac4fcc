// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the broker servers and brokers of the data file.
package engine;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.drarefen.transaction.types.BrokerRecord;
import net.drarefen.transaction.types.ServerLabelInfo;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.ui.Publisher;

/**
 * Loads the servers from the data file's "server" lines on the first call of servers(), which also
 * loads the "broker" lines and fills the broker filter list, so each broker method calls servers()
 * first. A server's hash is the MD5 of its name, and lookups by hash or by name scan the list and
 * return the first match. groups re-reads the data file on each call. The preferential list holds
 * server names set through initialize or internalSetPreferential. filter uses that list only when
 * preferential is true and no search text is given, and it skips names that are unknown or not
 * demo. filterBrokers rebuilds the broker list under the lock and publishes 44 after leaving it.
 */
public final class ServersBase {
	/** One "server" line: name|company|website|icon|demo 1/0|deposit|leverages[|deposit url|withdrawal url]. */
	public static final class Server {
		public String name;
		public String company;
		public String website;
		public String icon;
		public boolean demo;
		public int deposit;
		public int[] leverages;
		public byte[] hash;
		/** Deposit and withdrawal pages of its accounts' group, null when none. */
		public String depositUrl;
		public String withdrawalUrl;
	}

	private static List<Server> _sServers;
	private static List<String[]> _sBrokers;
	private static final List<String[]> _sFiltered = new ArrayList<>();
	private static final List<String> _sPreferential = new ArrayList<>();

	private ServersBase() {
	}

	/** The server hash: the 16 bytes of the MD5 of the server name. */
	public static byte[] hashOf(String name) {
		try {
			return MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized List<Server> servers() {
		if (_sServers == null) {
			_sServers = new ArrayList<>();
			for (String[] f : Data.lines("server")) {
				Server s = new Server();
				s.name = f[0];
				s.company = f[1];
				s.website = f[2];
				s.icon = f[3];
				s.demo = "1".equals(f[4]);
				s.deposit = Integer.parseInt(f[5]);
				s.leverages = ints(f[6]);
				s.hash = hashOf(s.name);
				s.depositUrl = f.length > 7 && !f[7].isEmpty() ? f[7] : null;
				s.withdrawalUrl = f.length > 8 && !f[8].isEmpty() ? f[8] : null;
				_sServers.add(s);
			}
			_sBrokers = Data.lines("broker");
			_sFiltered.addAll(_sBrokers);
		}
		return _sServers;
	}

	public static Server server(byte[] hash) {
		if (hash == null)
			return null;
		for (Server s : servers())
			if (Arrays.equals(s.hash, hash))
				return s;
		return null;
	}

	public static Server server(String name) {
		for (Server s : servers())
			if (s.name.equals(name))
				return s;
		return null;
	}

	static int[] ints(String list) {
		if (list.isEmpty())
			return new int[0];
		String[] parts = list.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i].trim());
		return result;
	}

	static ServerRecord record(Server s) {
		try {
			Constructor<ServerRecord> c = ServerRecord.class.getDeclaredConstructor(String.class, String.class, String.class,
					byte.class, int.class, long.class, String.class, boolean.class);
			c.setAccessible(true);
			ServerRecord r = c.newInstance(s.name, s.company, s.icon, (byte) 0, 0, 0L, s.website, s.demo);
			System.arraycopy(s.hash, 0, r.hash, 0, 16);
			return r;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The groups of the server's "group" lines: server|name|display name|currency|account type|flags|leverages|default leverage|default deposit. */
	static ServerLabelInfo.Group[] groups(Server s) {
		List<ServerLabelInfo.Group> result = new ArrayList<>();
		for (String[] f : Data.lines("group"))
			if (f[0].equals(s.name))
				result.add(new ServerLabelInfo.Group(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]),
						new ServerLabelInfo.Agreement[0], ints(f[6]), "", Integer.parseInt(f[7]), Integer.parseInt(f[8])));
		return result.toArray(new ServerLabelInfo.Group[0]);
	}

	private static boolean matches(String text, String search) {
		return text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
	}

	public static int initialize(Object self, String path, List<String> preferential) {
		internalSetPreferential(self, preferential);
		servers();
		return 0;
	}

	public static void shutdown(Object self) {
	}

	public static int total() {
		return servers().size();
	}

	public static int totalDemo() {
		int count = 0;
		for (Server s : servers())
			if (s.demo)
				count++;
		return count;
	}

	public static boolean getAll(List<ServerRecord> result) {
		for (Server s : servers())
			result.add(record(s));
		return true;
	}

	/** By server name, else by company. */
	public static ServerRecord find(String id) {
		if (id == null)
			return null;
		Server s = server(id);
		if (s != null)
			return record(s);
		for (Server c : servers())
			if (c.company.equals(id))
				return record(c);
		return null;
	}

	public static ServerRecord get(byte[] id) {
		Server s = server(id);
		return s == null ? null : record(s);
	}

	public static byte[] getServerHash(Object self, String id) {
		Server s = server(id);
		return s == null ? null : s.hash.clone();
	}

	public static boolean brokerServers(Object self, String id, List<ServerRecord> result) {
		boolean found = false;
		for (Server s : servers())
			if (s.company.equals(id)) {
				result.add(record(s));
				found = true;
			}
		return found;
	}

	/**
	 * Servers whose name or company holds the search text; with preferential only the demo servers,
	 * and with no search text the demo servers the app set as preferential, in its order (all demo
	 * servers when it set none).
	 */
	public static boolean filter(Object self, String search, List<ServerRecord> result, boolean preferential) {
		List<String> labels = preferential && (search == null || search.isEmpty()) ? preferential() : null;
		if (labels != null && !labels.isEmpty()) {
			for (String label : labels) {
				Server s = server(label);
				if (s != null && s.demo)
					result.add(record(s));
			}
			return true;
		}
		for (Server s : servers()) {
			if (preferential && !s.demo)
				continue;
			if (search == null || search.isEmpty() || matches(s.name, search) || matches(s.company, search))
				result.add(record(s));
		}
		return true;
	}

	/** A "broker" line: company|server name|website|icon. */
	public static synchronized BrokerRecord getBroker(Object self, int index) {
		servers();
		if (index < 0 || index >= _sFiltered.size())
			return null;
		String[] f = _sFiltered.get(index);
		return new BrokerRecord(f[0], f[1], f[2], f[3]);
	}

	public static synchronized int totalBrokers(Object self) {
		servers();
		return _sFiltered.size();
	}

	public static ServerLabelInfo getLabelInfo(Object self, byte[] id) {
		Server s = server(id);
		if (s == null)
			return null;
		return new ServerLabelInfo(groups(s), s.leverages.clone(), s.deposit);
	}

	private static synchronized List<String> preferential() {
		return new ArrayList<>(_sPreferential);
	}

	public static synchronized void internalSetPreferential(Object self, List<String> preferential) {
		_sPreferential.clear();
		if (preferential != null)
			_sPreferential.addAll(preferential);
	}

	public static boolean removeIcon(Object self, String icon) {
		return true;
	}

	/** Keeps the brokers whose company or server name holds either term; empty terms keep all. Publishes 44. */
	public static void filterBrokers(Object self, String term, String otherTerm) {
		synchronized (ServersBase.class) {
			servers();
			_sFiltered.clear();
			for (String[] f : _sBrokers) {
				boolean all = (term == null || term.isEmpty()) && (otherTerm == null || otherTerm.isEmpty());
				boolean first = term != null && !term.isEmpty() && (matches(f[0], term) || matches(f[1], term));
				boolean second = otherTerm != null && !otherTerm.isEmpty() && (matches(f[0], otherTerm) || matches(f[1], otherTerm));
				if (all || first || second)
					_sFiltered.add(f);
			}
		}
		Publisher.pumpMessage(44, 0, 0, null);
	}
}

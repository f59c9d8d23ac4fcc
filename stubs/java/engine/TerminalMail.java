// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the mail message of the data file and the mail sent from the app, grouped in threads.
package engine;

import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;
import android.content.res.AssetManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class TerminalMail {

	private static final class Mail {
		long id;
		long thread;
		String subject;
		String from;
		long fromId;
		String to;
		long toId;
		long time;
		boolean read;
		String body;
		final List<MailAttachment> attachments = new ArrayList<>();
	}

	private static final List<Mail> _sMails = new ArrayList<>();
	private static boolean _sLoaded;
	private static long _sLastId;

	private static MailMessage message(Mail m) {
		return new MailMessage(m.id, m.subject, m.from, m.fromId, m.to, m.toId, m.time, m.read);
	}

	private static Mail find(long id) {
		for (Mail m : _sMails)
			if (m.id == id)
				return m;
		return null;
	}

	/** The last message of every thread, the thread with the newest last message first. */
	private static List<Mail> threads() {
		List<Mail> list = new ArrayList<>();
		for (Mail m : _sMails) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).thread == m.thread) {
					list.remove(i);
					break;
				}
			}
			list.add(0, m);
		}
		return list;
	}

	private static List<Mail> thread(long id) {
		List<Mail> list = new ArrayList<>();
		Mail one = find(id);
		if (one != null)
			for (Mail m : _sMails)
				if (m.thread == one.thread)
					list.add(m);
		return list;
	}

	public static synchronized boolean mailLoad(Object self, String path, String username, AssetManager am) {
		if (!_sLoaded) {
			for (String[] f : Data.lines("mail")) {
				Mail m = new Mail();
				m.id = Long.parseLong(f[0]);
				m.thread = f.length > 7 ? Long.parseLong(f[7]) : m.id;
				m.from = f[1];
				m.fromId = Long.parseLong(f[2]);
				m.to = f[3];
				m.toId = State.login;
				m.subject = f[4];
				m.time = TerminalNews.time(f[5]);
				m.body = TerminalNews.text(f[6]);
				_sMails.add(m);
				_sLastId = Math.max(_sLastId, m.id);
			}
			for (String[] f : Data.lines("mailattach")) {
				Mail m = find(Long.parseLong(f[0]));
				if (m != null)
					m.attachments.add(new MailAttachment(Base64.getDecoder().decode(f[2]), f[1]));
			}
			_sLoaded = true;
		}
		Publisher.pumpMessage(11, 0, 0, null);
		return true;
	}

	public static void mailBaseShutdown(Object self) {
	}

	public static int mailAddressTotal(Object self) {
		return Data.lines("mailaddress").size();
	}

	public static MailAddress mailAddressGet(Object self, int index) {
		List<String[]> lines = Data.lines("mailaddress");
		if (index < 0 || index >= lines.size())
			return null;
		return new MailAddress(Long.parseLong(lines.get(index)[0]), lines.get(index)[1]);
	}

	/** Keeps the sent mail (a reply joins its parent's thread) and publishes 11. */
	public static boolean mailSend(Object self, long myId, long toId, String subject, String html, int encoding, List<MailAttachment> files) {
		synchronized (TerminalMail.class) {
			Mail parent = find(myId);
			Mail m = new Mail();
			m.id = ++_sLastId;
			m.thread = parent == null ? m.id : parent.thread;
			m.subject = subject;
			m.from = State.accountName;
			m.fromId = State.login;
			m.to = "";
			for (String[] f : Data.lines("mailaddress"))
				if (Long.parseLong(f[0]) == toId)
					m.to = f[1];
			m.toId = toId;
			m.time = System.currentTimeMillis();
			m.read = true;
			m.body = html;
			if (files != null)
				m.attachments.addAll(files);
			_sMails.add(m);
		}
		Publisher.pumpMessage(11, 0, 0, null);
		return true;
	}

	public static synchronized int mailViewTotal(Object self) {
		return threads().size();
	}

	public static synchronized int mailViewTotal(Object self, long fromId) {
		return thread(fromId).size();
	}

	public static synchronized MailMessage mailViewGet(Object self, int index) {
		List<Mail> list = threads();
		return index < 0 || index >= list.size() ? null : message(list.get(index));
	}

	public static synchronized MailMessage mailViewGet(Object self, long fromId, int index) {
		List<Mail> list = thread(fromId);
		return index < 0 || index >= list.size() ? null : message(list.get(index));
	}

	public static synchronized MailMessage mailGetById(Object self, long mailID) {
		Mail m = find(mailID);
		return m == null ? null : message(m);
	}

	public static synchronized String mailViewGetText(Object self, long mailID) {
		Mail m = find(mailID);
		return m == null ? null : m.body;
	}

	public static synchronized boolean mailViewGetAttachments(Object self, long mailID, List<MailAttachment> array) {
		Mail m = find(mailID);
		if (m == null)
			return false;
		array.addAll(m.attachments);
		return true;
	}

	public static boolean mailSetReaded(Object self, long mailID) {
		synchronized (TerminalMail.class) {
			Mail m = find(mailID);
			if (m == null || m.read)
				return m != null;
			m.read = true;
		}
		Publisher.pumpMessage(11, 0, 0, null);
		return true;
	}

	public static boolean mailDelete(Object self, long mailID) {
		synchronized (TerminalMail.class) {
			if (!_sMails.remove(find(mailID)))
				return false;
		}
		Publisher.pumpMessage(11, 0, 0, null);
		return true;
	}

	public static void mailDeleteAll(Object self) {
		synchronized (TerminalMail.class) {
			_sMails.clear();
		}
		Publisher.pumpMessage(11, 0, 0, null);
	}

	public static boolean mailDeleteGroup(Object self, long group) {
		synchronized (TerminalMail.class) {
			List<Mail> list = thread(group);
			if (list.isEmpty())
				return false;
			_sMails.removeAll(list);
		}
		Publisher.pumpMessage(11, 0, 0, null);
		return true;
	}

	public static synchronized int mailUnreadCount(Object self) {
		int count = 0;
		for (Mail m : _sMails)
			if (!m.read)
				count++;
		return count;
	}

	public static boolean mailIsMailEnabled(Object self) {
		return true;
	}

	public static void mailRebuildView(Object self) {
	}
}

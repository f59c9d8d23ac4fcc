// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the store of push messages.
package engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.drarefen.transaction.types.PushMessage;
import net.drarefen.ui.Publisher;

/**
 * Keeps push messages in one static list, oldest first, guarded by the class lock, while category
 * reads and positions walk it newest first. add, deleteAll and markReadCategory always publish
 * message 1008 after leaving the lock, and delete publishes it only when it removed a message.
 * filter fills a separate snapshot that later adds and deletes leave as it is until filter runs
 * again.
 */
public final class NotificationsBase {
	/** Oldest first; positions count from the newest. */
	private static final List<PushMessage> _sMessages = new ArrayList<>();
	private static final List<PushMessage> _sFiltered = new ArrayList<>();

	private NotificationsBase() {
	}

	private static void changed() {
		Publisher.pumpMessage(1008, 0, 0, null);
	}

	private static List<PushMessage> category(int category) {
		List<PushMessage> result = new ArrayList<>();
		for (int i = _sMessages.size() - 1; i >= 0; i--)
			if (_sMessages.get(i).category == category)
				result.add(_sMessages.get(i));
		return result;
	}

	public static synchronized int unread(Object self, int category) {
		int count = 0;
		for (PushMessage m : category(category))
			if (m.isNew)
				count++;
		return count;
	}

	public static void markReadCategory(Object self, long category) {
		synchronized (NotificationsBase.class) {
			for (int i = 0; i < _sMessages.size(); i++) {
				PushMessage m = _sMessages.get(i);
				if (m.category == category && m.isNew)
					_sMessages.set(i, new PushMessage(m.id, m.category, m.by, m.payload, m.time, false, m.chatId, m.chatUser));
			}
		}
		changed();
	}

	public static synchronized PushMessage getFiltered(Object self, int position) {
		return position >= 0 && position < _sFiltered.size() ? _sFiltered.get(position) : null;
	}

	public static synchronized int filteredCount(Object self) {
		return _sFiltered.size();
	}

	/** Keeps the messages, newest first, whose sender or text holds the query; null or empty keeps all. */
	public static synchronized void filter(Object self, String query) {
		_sFiltered.clear();
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
		for (int i = _sMessages.size() - 1; i >= 0; i--) {
			PushMessage m = _sMessages.get(i);
			if (q.isEmpty() || (m.by != null && m.by.toLowerCase(Locale.ROOT).contains(q))
					|| (m.payload != null && m.payload.toLowerCase(Locale.ROOT).contains(q)))
				_sFiltered.add(m);
		}
	}

	public static synchronized int totalCategory(Object self, int category) {
		return category(category).size();
	}

	public static synchronized int total(Object self) {
		return _sMessages.size();
	}

	public static void deleteAll(Object self, int category) {
		synchronized (NotificationsBase.class) {
			_sMessages.removeIf(m -> m.category == category);
		}
		changed();
	}

	public static void deleteAll(Object self) {
		synchronized (NotificationsBase.class) {
			_sMessages.clear();
		}
		changed();
	}

	public static boolean delete(Object self, long id) {
		boolean removed;
		synchronized (NotificationsBase.class) {
			removed = _sMessages.removeIf(m -> m.id == id);
		}
		if (removed)
			changed();
		return removed;
	}

	public static boolean add(Object self, PushMessage message) {
		synchronized (NotificationsBase.class) {
			_sMessages.add(message);
		}
		changed();
		return true;
	}

	public static synchronized long lastId(Object self, int category) {
		long id = 0;
		for (PushMessage m : category(category))
			id = Math.max(id, m.id);
		return id;
	}

	public static synchronized PushMessage getByPosition(Object self, int category, int position) {
		List<PushMessage> list = category(category);
		return position >= 0 && position < list.size() ? list.get(position) : null;
	}

	public static synchronized PushMessage getById(Object self, long id) {
		for (PushMessage m : _sMessages)
			if (m.id == id)
				return m;
		return null;
	}

	public static boolean baseInitialize(Object self, String path) {
		return true;
	}

	public static void baseShutdown(Object self) {
	}
}

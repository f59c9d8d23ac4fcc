// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the chat engine behind net.drarefen.mql5.SocketChatEngine. It keeps in memory the signed-in
// user, the known users with their passwords and e-mails (engine.txt "chatuser", plus those
// registered, whose password is "mailed" to standard output, and the Facebook users, each under
// its Facebook id and with no password), the dialogs with their members and messages
// (engine.txt "chatdialog" and "chatmessage", plus those created), the files posted and their download state, and
// publishes event 1020 (code 1 changed, 2 avatar, 8 sign-in result, 17 file progress).
// Search results: users found by searchFriends/friendsGet/listFriends are read as the users of
// dialog 0, channels found by searchChannels as the users of dialog -1 (user id = channel id).
package engine;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.AttachmentFile;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.ui.Publisher;

import unnamed.LoginValidator;

public final class SocketChatEngine {
	private static final int PAGE = 20;
	private static final long F_PUBLIC = 2, F_LIMITED = 4, F_CLOSED = 16, F_MUTE = 32;

	private static final class Dialog {
		long id, author, flags, lastSeen, time;
		short type;
		String name, description = "";
		byte[] avatar;
		int unread, shown = PAGE;
		boolean loaded;
		final Map<Long, Integer> members = new LinkedHashMap<>();
		final List<ChatMessage> messages = new ArrayList<>();
	}

	private static final Map<Long, ChatUser> _sUsers = new LinkedHashMap<>();
	private static final Map<String, String[]> _sAccounts = new HashMap<>();
	private static final Map<String, String[]> _sSocial = new HashMap<>();
	private static final Map<Long, Dialog> _sDialogs = new LinkedHashMap<>();
	private static final Map<Long, byte[]> _sFiles = new HashMap<>();
	private static final Map<Long, Integer> _sFileState = new HashMap<>();
	private static final List<ChatUser> _sFoundUsers = new ArrayList<>();
	private static final List<ChatUser> _sFoundChannels = new ArrayList<>();
	private static final List<ChatMessage> _sFiltered = new ArrayList<>();
	private static final ExecutorService _sThread = Executors.newSingleThreadExecutor();
	private static ChatUser _sCurrent;
	private static long _sNextId = 100000;
	private static long _sCurrentDialog;
	private static boolean _sLoaded;

	private SocketChatEngine() {
	}

	private static void changed() {
		Publisher.pumpMessage(1020, 1, 0, null);
	}

	/** Fixed users and dialogs; the signed-in user joins the private and group dialogs. */
	private static synchronized void load() {
		if (_sLoaded)
			return;
		_sLoaded = true;
		for (String[] f : Data.lines("chatuser")) {
			_sUsers.put(Long.parseLong(f[0]), new ChatUser(Long.parseLong(f[0]), f[1], f[2], null));
			_sAccounts.put(f[1].toLowerCase(Locale.ROOT), f);
		}
		long time = System.currentTimeMillis() - 3600000;
		for (String[] f : Data.lines("chatdialog")) {
			Dialog d = new Dialog();
			d.id = Long.parseLong(f[0]);
			d.type = Short.parseShort(f[1]);
			d.name = f[2];
			d.description = f[3];
			d.author = Long.parseLong(f[5]);
			d.flags = d.type == ChatDialog.T_CHANNEL ? F_PUBLIC : 0;
			for (String id : f[4].split(","))
				d.members.put(Long.parseLong(id), d.type == ChatDialog.T_CHANNEL ? ChatUser.CHAT_USER_ROLE_ADMIN : ChatUser.CHAT_USER_ROLE_INVITED);
			d.messages.add(new ChatMessage(_sNextId++, d.author, f[6], time, 0, 0, null, (short) 0, (short) 0));
			d.time = time;
			d.unread = 1;
			_sDialogs.put(d.id, d);
		}
		for (String[] f : Data.lines("chatmessage")) {
			Dialog d = _sDialogs.get(Long.parseLong(f[0]));
			d.messages.add(new ChatMessage(_sNextId++, Long.parseLong(f[1]), f[2], time, 0, 0, null, (short) 0, (short) 0));
			d.unread++;
		}
	}

	private static long me() {
		return _sCurrent == null ? 0 : _sCurrent.id;
	}

	private static boolean joined(Dialog d) {
		return d != null && _sCurrent != null && d.members.containsKey(me());
	}

	private static ChatDialog record(Dialog d) {
		if (d == null)
			return null;
		ChatMessage last = d.messages.isEmpty() ? null : d.messages.get(d.messages.size() - 1);
		Integer role = d.members.get(me());
		int permissions = role == null ? 0 : role;
		if (d.type == ChatDialog.T_CHANNEL && permissions == ChatUser.CHAT_USER_ROLE_INVITED)
			permissions = 0;
		byte[] hash = d.avatar == null ? null : md5(d.avatar);
		return new ChatDialog(d.name, last == null ? null : last.payload, last == null ? 0 : last.id, last == null ? 0 : last.author,
				last == null ? 0 : last.flags, last == null ? 0 : last.subType, (short) (last != null && (last.flags & ChatMessage.IS_IMAGE) != 0 ? 1 : 0),
				hash, null, d.description, null, null, d.id, d.author, d.time, last == null ? d.time : last.time, d.type, d.flags,
				d.unread, permissions, d.members.size(), d.lastSeen);
	}

	private static List<Dialog> visible() {
		List<Dialog> list = new ArrayList<>();
		for (Dialog d : _sDialogs.values())
			if (joined(d))
				list.add(d);
		Collections.sort(list, (a, b) -> Long.compare(b.messages.isEmpty() ? b.time : b.messages.get(b.messages.size() - 1).time,
				a.messages.isEmpty() ? a.time : a.messages.get(a.messages.size() - 1).time));
		return list;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			return new byte[16];
		}
	}

	private static ChatMessage add(Dialog d, long author, String text, int flags, int size, byte[] hash, short subType) {
		ChatMessage m = new ChatMessage(_sNextId++, author, text, System.currentTimeMillis(), flags, size, hash, subType, (short) 0);
		d.messages.add(m);
		if (author == me())
			d.lastSeen = m.id;
		else
			d.unread++;
		d.shown++;
		return m;
	}

	private static void service(Dialog d, short subType, String text) {
		add(d, me(), text, ChatMessage.IS_SERVICE, 0, null, subType);
	}

	// ---- lifecycle

	public static void setApiPoint(String host, int ping) {
	}

	public static void shutdown(Object self) {
	}

	public static void onStart(Object self) {
		load();
	}

	public static void nativeOnStop(Object self) {
	}

	public static void reconnect(Object self) {
	}

	public static void runInChatThread(Object self, Runnable r) {
		_sThread.execute(r);
	}

	public static boolean waitForLoading(Object self, int timeoutMs) {
		load();
		return true;
	}

	public static void setupChat(Object self, Resources res) {
		load();
	}

	public static void saveCaches(Object self) {
	}

	public static void nativeShrinkImagesCache(Object self, int bytes) {
	}

	public static void onImage(Object self) {
	}

	// ---- sign-in

	/** The account (id, login, name, password, e-mail) of login when password is its password. */
	private static synchronized String[] account(String login, String password) {
		load();
		String[] f = login == null ? null : _sAccounts.get(login.toLowerCase(Locale.ROOT));
		return f != null && password != null && password.equals(f[3]) ? f : null;
	}

	private static synchronized void signIn(long id, String login, String name) {
		load();
		_sCurrent = new ChatUser(id, login, name, null);
		_sUsers.put(_sCurrent.id, _sCurrent);
		for (Dialog d : _sDialogs.values())
			if (d.type != ChatDialog.T_CHANNEL && !d.members.containsKey(me()))
				d.members.put(me(), ChatUser.CHAT_USER_ROLE_INVITED);
	}

	public static boolean login(Object self, String login, String password) {
		String[] f = account(login, password);
		if (f != null) {
			signIn(Long.parseLong(f[0]), f[1], f[2]);
			Publisher.pumpMessage(1020, 8, 1, 0);
			changed();
		} else {
			Publisher.pumpMessage(1020, 8, 0, 401);
		}
		return true;
	}

	/** Registration takes a login and an e-mail, both not taken yet; the password goes to the e-mail. */
	public static synchronized boolean register(Object self, String login, String email) {
		load();
		boolean ok = login != null && new LoginValidator().validate(login).valid && email != null && email.contains("@")
				&& !_sAccounts.containsKey(login.toLowerCase(Locale.ROOT));
		for (String[] f : _sAccounts.values())
			ok &= !f[4].equalsIgnoreCase(email);
		if (ok) {
			String[] f = {String.valueOf(_sNextId++), login, login, UUID.randomUUID().toString().substring(0, 8), email};
			_sAccounts.put(login.toLowerCase(Locale.ROOT), f);
			System.out.println("chat mail to " + email + ": the password of " + login + " is " + f[3]);
		}
		Publisher.pumpMessage(1020, 8, ok ? 5 : 0, ok ? 0 : 400);
		return true;
	}

	/** A new account (id, login, name, no password, e-mail) of the user of facebookId, kept under it. */
	private static String[] social(String facebookId, String login, String name, String email) {
		String[] f = {String.valueOf(_sNextId++), login, name, null, email == null ? "" : email};
		_sAccounts.put(login.toLowerCase(Locale.ROOT), f);
		_sSocial.put(facebookId, f);
		return f;
	}

	/** The Facebook user signs in as the user kept under its id, a new one on the first sign-in. */
	public static synchronized boolean authFacebook(Object self, String facebookId, String token, String email) {
		if (facebookId == null || token == null) {
			Publisher.pumpMessage(1020, 8, 0, 401);
			return true;
		}
		load();
		String[] f = _sSocial.get(facebookId);
		if (f == null)
			f = social(facebookId, "fb" + facebookId, email == null ? "fb" + facebookId : email, email);
		signIn(Long.parseLong(f[0]), f[1], f[2]);
		Publisher.pumpMessage(1020, 8, 2, 0);
		changed();
		return true;
	}

	/** The token's Facebook user (the SDK's current token, as the server would ask Facebook) registers under a login no user has. */
	public static synchronized boolean registerFacebook(Object self, String login, String token, String email) {
		load();
		AccessToken current = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
		if (login == null || token == null || current == null || !token.equals(current.getToken())) {
			Publisher.pumpMessage(1020, 8, 0, 401);
			return true;
		}
		if (_sAccounts.containsKey(login.toLowerCase(Locale.ROOT))) {
			Publisher.pumpMessage(1020, 8, 4, 0);
			return true;
		}
		String[] f = social(current.getUserId(), login, login, email);
		signIn(Long.parseLong(f[0]), f[1], f[2]);
		Publisher.pumpMessage(1020, 8, 2, 0);
		changed();
		return true;
	}

	public static int loginState(Object self, String login) {
		return _sCurrent == null ? 0 : 1;
	}

	public static synchronized boolean logout(Object self) {
		_sCurrent = null;
		changed();
		return true;
	}

	public static ChatUser currentUserRecord(Object self) {
		return _sCurrent;
	}

	public static long currentUserId(Object self) {
		return me();
	}

	public static boolean sync(Object self) {
		changed();
		return true;
	}

	// ---- dialogs

	public static synchronized ChatDialog dialog(Object self, int pos) {
		List<Dialog> list = visible();
		return pos >= 0 && pos < list.size() ? record(list.get(pos)) : null;
	}

	public static synchronized ChatDialog dialogById(Object self, long id) {
		load();
		return record(_sDialogs.get(id));
	}

	public static synchronized String dialogSubTitle(Object self, long id) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return null;
		if (d.type == ChatDialog.T_PRIVATE) {
			for (long user : d.members.keySet())
				if (user != me() && _sUsers.get(user) != null)
					return "@" + _sUsers.get(user).login;
			return null;
		}
		return d.members.size() + " members";
	}

	public static synchronized int dialogsCount(Object self) {
		return visible().size();
	}

	/** info[0] gets the user's role in the dialog. */
	public static synchronized ChatUser dialogUser(Object self, long id, int pos, int[] info) {
		if (id == 0 || id == -1) {
			List<ChatUser> list = id == 0 ? _sFoundUsers : _sFoundChannels;
			return pos >= 0 && pos < list.size() ? list.get(pos) : null;
		}
		Dialog d = _sDialogs.get(id);
		if (d == null || pos < 0 || pos >= d.members.size())
			return null;
		long user = new ArrayList<>(d.members.keySet()).get(pos);
		if (info != null && info.length > 0)
			info[0] = d.members.get(user);
		return _sUsers.get(user);
	}

	public static synchronized int dialogUsersCount(Object self, long id) {
		if (id == 0)
			return _sFoundUsers.size();
		if (id == -1)
			return _sFoundChannels.size();
		Dialog d = _sDialogs.get(id);
		return d == null ? 0 : d.members.size();
	}

	public static void dialogSyncUsers(Object self, long id) {
		changed();
	}

	public static synchronized boolean dialogMute(Object self, long id, boolean mute) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return false;
		d.flags = mute ? d.flags | F_MUTE : d.flags & ~F_MUTE;
		changed();
		return true;
	}

	public static synchronized boolean dialogMarkAsReaded(Object self, long id) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return false;
		d.unread = 0;
		changed();
		return true;
	}

	/** Position (in messagesGet order) of the last read message. */
	public static synchronized int lastReaded(Object self, long id) {
		Dialog d = _sDialogs.get(id);
		return d == null ? 0 : Math.max(0, (int) messagesCount(self, id) - d.unread - 1);
	}

	public static synchronized long unreadTotal(Object self) {
		long total = 0;
		for (Dialog d : visible())
			total += d.unread;
		return total;
	}

	public static void setCurrentDialog(Object self, long id) {
		_sCurrentDialog = id;
	}

	public static synchronized boolean isChatLoaded(Object self, long id) {
		Dialog d = _sDialogs.get(id);
		return d != null && d.loaded;
	}

	public static synchronized boolean deleteDialog(Object self, long id) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return false;
		if (d.type == ChatDialog.T_PRIVATE || d.author == me())
			_sDialogs.remove(id);
		else
			d.members.remove(me());
		changed();
		return true;
	}

	public static synchronized boolean deleteDialogUser(Object self, long dialog, long user) {
		Dialog d = _sDialogs.get(dialog);
		if (d == null || d.members.remove(user) == null)
			return false;
		ChatUser u = _sUsers.get(user);
		if (user == me())
			service(d, ChatMessage.SUBTYPE_USER_SUICIDE, "");
		else
			service(d, ChatMessage.SUBTYPE_USER_REMOVE, u == null ? "?" : u.displayText());
		changed();
		return true;
	}

	private static boolean setClosed(long id, boolean closed) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return false;
		d.flags = closed ? d.flags | F_CLOSED : d.flags & ~F_CLOSED;
		service(d, closed ? ChatMessage.SUBTYPE_IS_CLOSED : ChatMessage.SUBTYPE_REOPEN, "");
		changed();
		return true;
	}

	public static synchronized boolean chatClose(Object self, long id) {
		return setClosed(id, true);
	}

	public static synchronized boolean chatReopen(Object self, long id) {
		return setClosed(id, false);
	}

	public static synchronized ChatDialog openPrivateDialog(Object self, ChatUser user) {
		if (user == null || _sCurrent == null)
			return null;
		for (Dialog d : _sDialogs.values())
			if (d.type == ChatDialog.T_PRIVATE && d.members.containsKey(me()) && d.members.containsKey(user.id))
				return record(d);
		_sUsers.put(user.id, user);
		Dialog d = new Dialog();
		d.id = _sNextId++;
		d.type = ChatDialog.T_PRIVATE;
		d.name = user.displayText();
		d.author = me();
		d.time = System.currentTimeMillis();
		d.members.put(me(), ChatUser.CHAT_USER_ROLE_INVITED);
		d.members.put(user.id, ChatUser.CHAT_USER_ROLE_INVITED);
		_sDialogs.put(d.id, d);
		changed();
		return record(d);
	}

	public static synchronized boolean invite(Object self, ChatDialog dialog, ChatUser user) {
		Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
		if (d == null || user == null || d.members.containsKey(user.id))
			return false;
		_sUsers.put(user.id, user);
		d.members.put(user.id, ChatUser.CHAT_USER_ROLE_INVITED);
		service(d, ChatMessage.SUBTYPE_USER_ADD, user.displayText());
		changed();
		return true;
	}

	public static synchronized boolean accessSet(Object self, ChatDialog dialog, ChatUser user, int permission) {
		Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
		if (d == null || user == null || !d.members.containsKey(user.id))
			return false;
		d.members.put(user.id, permission);
		changed();
		return true;
	}

	public static synchronized boolean createGroupChat(Object self, String title, boolean priv, boolean write, boolean consume, long[] users, byte[] avatar) {
		if (_sCurrent == null || title == null || title.trim().isEmpty())
			return false;
		Dialog d = new Dialog();
		d.id = _sNextId++;
		d.type = consume ? ChatDialog.T_CHANNEL : ChatDialog.T_GROUP;
		d.name = title.trim();
		d.author = me();
		d.avatar = avatar;
		d.time = System.currentTimeMillis();
		d.flags = (priv ? 0 : F_PUBLIC) | (write ? 0 : F_LIMITED);
		d.members.put(me(), ChatUser.CHAT_USER_ROLE_ADMIN);
		if (users != null)
			for (long user : users)
				if (user != me())
					d.members.put(user, ChatUser.CHAT_USER_ROLE_INVITED);
		_sDialogs.put(d.id, d);
		service(d, ChatMessage.SUBTYPE_CREATE, d.name);
		changed();
		return true;
	}

	public static synchronized boolean chatUpdate(Object self, long id, String title, boolean priv, boolean write, String salt, String verifier, String modulo) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return false;
		if (title != null && !title.trim().isEmpty() && !title.trim().equals(d.name)) {
			d.name = title.trim();
			service(d, ChatMessage.SUBTYPE_NAME, d.name);
		}
		if (priv == ((d.flags & F_PUBLIC) != 0)) {
			d.flags ^= F_PUBLIC;
			service(d, priv ? ChatMessage.SUBTYPE_NO_PUBLIC : ChatMessage.SUBTYPE_IS_PUBLIC, "");
		}
		if (write == ((d.flags & F_LIMITED) != 0)) {
			d.flags ^= F_LIMITED;
			service(d, write ? ChatMessage.SUBTYPE_NO_LIMITED : ChatMessage.SUBTYPE_IS_LIMITED, "");
		}
		changed();
		return true;
	}

	public static synchronized boolean subscribeToChannel(Object self, ChatDialog channel) {
		Dialog d = channel == null ? null : _sDialogs.get(channel.id);
		if (d == null || _sCurrent == null)
			return false;
		d.members.put(me(), ChatUser.CHAT_USER_ROLE_INVITED);
		changed();
		return true;
	}

	public static synchronized boolean previewChannel(Object self, ChatDialog channel) {
		Dialog d = channel == null ? null : _sDialogs.get(channel.id);
		if (d == null)
			return false;
		d.loaded = true;
		changed();
		return true;
	}

	// ---- messages

	public static synchronized long messagesCount(Object self) {
		long total = 0;
		for (Dialog d : _sDialogs.values())
			total += d.messages.size();
		return total;
	}

	/** The last d.shown messages, oldest first, after a loader row while older ones remain. */
	public static synchronized long messagesCount(Object self, long id) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return 0;
		int shown = Math.min(d.shown, d.messages.size());
		return shown + (shown < d.messages.size() ? 1 : 0);
	}

	public static synchronized ChatMessage messagesGet(Object self, long id, int pos) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return null;
		int shown = Math.min(d.shown, d.messages.size());
		int skip = d.messages.size() - shown;
		if (skip > 0) {
			if (pos == 0)
				return new ChatMessage(-1, 0, "", 0, ChatMessage.IS_SERVICE, 0, null, ChatMessage.SUBTYPE_LOADER, (short) 0);
			pos--;
		}
		return pos >= 0 && pos < shown ? d.messages.get(skip + pos) : null;
	}

	public static synchronized boolean loadMessageList(Object self, ChatDialog dialog) {
		Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
		if (d == null)
			return false;
		d.loaded = true;
		changed();
		return true;
	}

	public static synchronized boolean loadMessageHistory(Object self, ChatDialog dialog) {
		Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
		if (d == null || d.shown >= d.messages.size())
			return false;
		d.shown += PAGE;
		changed();
		return true;
	}

	public static synchronized boolean postMessage(Object self, ChatDialog dialog, String text) {
		Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
		if (d == null || !joined(d) || text == null || text.trim().isEmpty() || (d.flags & F_CLOSED) != 0)
			return false;
		add(d, me(), text, 0, 0, null, (short) 0);
		changed();
		return true;
	}

	public static boolean postFile(Object self, ChatDialog dialog, FileInputStream stream, String name, String mime, int length) {
		byte[] content;
		try {
			content = readAll(stream);
		} catch (IOException e) {
			return false;
		}
		synchronized (SocketChatEngine.class) {
			Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
			if (d == null || !joined(d) || content.length == 0)
				return false;
			int flags = ChatMessage.IS_FILE | (mime != null && mime.startsWith("image/") ? ChatMessage.IS_IMAGE : 0);
			ChatMessage m = add(d, me(), name == null ? "file" : name, flags, content.length, md5(content), (short) 0);
			_sFiles.put(m.id, content);
		}
		changed();
		return true;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	public static synchronized boolean deleteMessage(Object self, ChatDialog dialog, long id) {
		Dialog d = dialog == null ? null : _sDialogs.get(dialog.id);
		if (d == null)
			return false;
		for (int i = 0; i < d.messages.size(); i++)
			if (d.messages.get(i).id == id) {
				d.messages.remove(i);
				_sFiles.remove(id);
				changed();
				return true;
			}
		return false;
	}

	/** Messages of the joined dialogs whose text holds the query (case ignored). */
	public static synchronized void filter(Object self, String query) {
		_sFiltered.clear();
		if (query == null || query.isEmpty())
			return;
		String q = query.toLowerCase(Locale.ROOT);
		for (Dialog d : visible())
			for (ChatMessage m : d.messages)
				if (!m.isService() && m.payload != null && m.payload.toLowerCase(Locale.ROOT).contains(q))
					_sFiltered.add(m);
	}

	public static synchronized long filteredCount(Object self) {
		return _sFiltered.size();
	}

	public static synchronized ChatMessage filteredGet(Object self, long pos) {
		return pos >= 0 && pos < _sFiltered.size() ? _sFiltered.get((int) pos) : null;
	}

	/** Ids of the dialogs of the filtered messages, or of all joined dialogs. */
	public static synchronized long[] nativeMkViewIndex(Object self, boolean filtered) {
		List<Long> ids = new ArrayList<>();
		if (filtered) {
			for (ChatMessage m : _sFiltered)
				for (Dialog d : _sDialogs.values())
					if (d.messages.contains(m))
						ids.add(d.id);
		} else {
			for (Dialog d : visible())
				ids.add(d.id);
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ids.get(i);
		return result;
	}

	// ---- users and search

	public static synchronized ChatUser userById(Object self, long id) {
		load();
		return _sUsers.get(id);
	}

	public static synchronized String userName(Object self, long id) {
		ChatUser u = _sUsers.get(id);
		return u == null ? null : u.displayText();
	}

	private static boolean found(String query) {
		_sFoundUsers.clear();
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
		for (ChatUser u : _sUsers.values())
			if (u.id != me() && u.id != 18799 && (u.login.toLowerCase(Locale.ROOT).contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q)))
				_sFoundUsers.add(u);
		changed();
		return true;
	}

	public static synchronized boolean searchFriends(Object self, String query, int page) {
		load();
		return found(query);
	}

	public static synchronized boolean friendsGet(Object self, int page, int size) {
		load();
		return found("");
	}

	public static synchronized boolean listFriends(Object self, String query) {
		load();
		return found(query);
	}

	public static synchronized boolean searchChannels(Object self, String query, int page) {
		load();
		_sFoundChannels.clear();
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
		for (Dialog d : _sDialogs.values())
			if (d.type == ChatDialog.T_CHANNEL && (d.flags & F_PUBLIC) != 0 && d.name.toLowerCase(Locale.ROOT).contains(q))
				_sFoundChannels.add(new ChatUser(d.id, "", d.name, null));
		changed();
		return true;
	}

	// ---- files and images

	public static void downloadAvatar(Object self, String name, byte[] hash, long id) {
		Dialog d;
		synchronized (SocketChatEngine.class) {
			d = _sDialogs.get(id);
		}
		if (d == null || d.avatar == null)
			return;
		Bitmap bitmap = BitmapFactory.decodeByteArray(d.avatar, 0, d.avatar.length);
		if (bitmap != null && ChatManager.getDefault().saveAvatar(name, hash, bitmap))
			Publisher.pumpMessage(1020, 2, 0, null);
	}

	public static synchronized void setAvatar(Object self, long id, byte[] png) {
		Dialog d = _sDialogs.get(id);
		if (d == null)
			return;
		d.avatar = png;
		changed();
	}

	public static boolean isAvatarInUpload(Object self, long id) {
		return false;
	}

	/** Writes the file in steps on the chat thread; fileState gives the bytes written meanwhile. */
	public static boolean downloadFile(Object self, final long id, int type, final AttachmentFile file) {
		final byte[] content;
		synchronized (SocketChatEngine.class) {
			content = _sFiles.get(id);
			if (content == null || file == null || _sFileState.containsKey(id))
				return false;
			_sFileState.put(id, 0);
		}
		_sThread.execute(() -> {
			try (OutputStream out = file.openOutputStream()) {
				for (int done = 0; done < content.length; ) {
					synchronized (SocketChatEngine.class) {
						if (!_sFileState.containsKey(id))
							break;
					}
					int n = Math.min(64 * 1024, content.length - done);
					out.write(content, done, n);
					done += n;
					synchronized (SocketChatEngine.class) {
						if (_sFileState.containsKey(id))
							_sFileState.put(id, done);
					}
					Publisher.pumpMessage(1020, 17, 0, file);
				}
			} catch (IOException | RuntimeException e) {
				// the state below ends the download either way
			}
			synchronized (SocketChatEngine.class) {
				_sFileState.remove(id);
			}
			Publisher.pumpMessage(1020, 17, 0, file);
		});
		return true;
	}

	public static synchronized int fileState(Object self, long id) {
		Integer state = _sFileState.get(id);
		return state == null ? -1 : state;
	}

	public static synchronized boolean cancelFile(Object self, long id) {
		return _sFileState.remove(id) != null;
	}

	public static ChatManager.ImageAttachment miniature(Object self, long id, byte[] hash) {
		byte[] content;
		synchronized (SocketChatEngine.class) {
			content = _sFiles.get(id);
		}
		if (content == null)
			return null;
		ChatManager.ImageAttachment image = new ChatManager.ImageAttachment();
		image.attachmentId = id;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		image.thumbnail = BitmapFactory.decodeByteArray(content, 0, content.length, options);
		image.ready = image.thumbnail != null;
		return image;
	}

	public static ChatManager.ImageAttachment imageAttachment(Object self, Activity context, ChatMessage message) {
		byte[] content;
		synchronized (SocketChatEngine.class) {
			content = message == null ? null : _sFiles.get(message.id);
		}
		if (content == null)
			return null;
		ChatManager.ImageAttachment image = new ChatManager.ImageAttachment();
		image.attachmentId = message.id;
		image.fullImage = BitmapFactory.decodeByteArray(content, 0, content.length);
		image.ready = image.fullImage != null;
		image.progress = 100;
		return image;
	}
}

/*
 * Binds the abstract chat engine of ChatManager to JNI methods: nearly every member is native, so
 * dialogs, messages, users, files and login state are kept and fetched on the native side and
 * reach Java only as ChatDialog, ChatMessage, ChatUser and attachment objects. onStop and
 * shrinkImagesCache are the only members with Java bodies; each calls its native twin only after
 * the isLoaded check, so both stay callable when no native code is present.
 */
package net.drarefen.mql5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.io.FileInputStream;

import net.drarefen.tools.AttachmentFile;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;

/**
 * The chat engine's Java face: the chat protocol lives in the native engine, which serves every
 * member below.
 */
public class SocketChatEngine extends ChatManager.ChatEngine {

	/**
	 * Only passes the context to the base engine; construction runs no native code.
	 */
	public SocketChatEngine(Context context) {
		super(context);
	}

	/**
	 * Static, so it can be called without an engine instance.
	 */
	static native void setApiPoint(String host, int ping);

	/**
	 * Each native declaration below has no Java body; JNI binds it at run time, and a call throws
	 * UnsatisfiedLinkError when no loaded library provides it.
	 */
	native void shutdown();
	native ChatDialog dialog(int pos);
	native ChatDialog dialogById(long id);
	native String dialogSubTitle(long id);
	native int dialogsCount();
	/**
	 * Arrays are passed by reference, so the native side can fill the int array with values beside
	 * the returned user.
	 */
	native ChatUser dialogUser(long id, int pos, int[] info);
	native int dialogUsersCount(long id);
	native void downloadAvatar(String name, byte[] hash, long id);
	native boolean downloadFile(long id, int fileType, AttachmentFile file);
	native void filter(String query);
	native long filteredCount();
	native ChatMessage filteredGet(long pos);
	native int fileState(long id);
	native long messagesCount();
	native long messagesCount(long dialog_id);
	native ChatMessage messagesGet(long dialogId, int pos);
	native ChatUser userById(long id);
	native String userName(long id);
	native void runInChatThread(Runnable r);
	native ChatManager.ImageAttachment miniature(long message_id,byte[] avatar_hash);
	native ChatManager.ImageAttachment imageAttachment(Activity context,ChatMessage message);
	native long[] nativeMkViewIndex(boolean filtered);
	native boolean waitForLoading(int timeoutMs);
	native boolean dialogMute(long dialog_id, boolean mute);
	native void dialogSyncUsers(long dialog_id);
	native boolean searchFriends(String query, int pageNo);
	native boolean friendsGet(int pageNo, int pageSize);
	native boolean searchChannels(String query, int pageNo);
	native ChatUser currentUserRecord();
	native long currentUserId();
	native boolean logout();
	native boolean sync();
	native long unreadTotal();
	native boolean cancelFile(long file_id);
	native boolean subscribeToChannel(ChatDialog channel);
	native boolean previewChannel(ChatDialog channel);
	native boolean isAvatarInUpload(long file_id);
	native boolean isChatLoaded(long dialog_id);
	native void setAvatar(long file_id, byte[] data);
	native boolean login(String login, String password);
	native boolean register(String login, String password);
	native int loginState(String login);
	native boolean dialogMarkAsReaded(long id);
	native boolean postMessage(ChatDialog dialog,String message);
	native boolean postFile(ChatDialog dialog, FileInputStream stream, String fileName, String mimeType, int length);
	native void setupChat(Resources res);
	native void setCurrentDialog(long chat_id);
	native boolean deleteMessage(ChatDialog dialog,long msg_id);
	native boolean deleteDialog(long dialog_id);
	native boolean deleteDialogUser(long dialog_id,long user_id);
	native boolean loadMessageList(ChatDialog dialog);
	native boolean loadMessageHistory(ChatDialog dialog);
	native void onStart();
	/** With no engine library (the load-error start) there is no chat engine to stop or shrink. */
	void onStop() {
		// The guard sits in Java because calling nativeOnStop with no library loaded would throw
		// UnsatisfiedLinkError instead of doing nothing.
		if (MetaTrader5.isLoaded())
			nativeOnStop();
	}
	/**
	 * Kept separate from onStop so the Java wrapper decides whether the native call is made at
	 * all.
	 */
	native void nativeOnStop();
	native void onImage();
	native void reconnect();
	native boolean authFacebook(String facebookId, String token, String email);
	native boolean registerFacebook(String facebookId, String displayName, String email);
	native int lastReaded(long dialog_id);
	void shrinkImagesCache(int bytes) {
		// Same guard as onStop; the byte count is passed through unchanged.
		if (MetaTrader5.isLoaded())
			nativeShrinkImagesCache(bytes);
	}
	native void nativeShrinkImagesCache(int bytes);
	native void saveCaches();
	native boolean chatClose(long dialog_id);
	native boolean chatReopen(long dialog_id);
	native ChatDialog openPrivateDialog(ChatUser user);
	native boolean invite(ChatDialog dialog, ChatUser user);
	native boolean accessSet(ChatDialog dialog, ChatUser user, int consumePermission);
	native boolean createGroupChat(String title, boolean priv,boolean writePermission,boolean consumePermission, long[] users,byte[] avatar);
	native boolean chatUpdate(long dialog_id, String title, boolean priv,boolean write_permission, String salt, String verifier, String modulo);
	native boolean listFriends(String query);
}

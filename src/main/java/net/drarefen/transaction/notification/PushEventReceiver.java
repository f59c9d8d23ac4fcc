/*
 * Dispatches broadcast intents to four handlers by action. A push message gets an id above every
 * stored one, is added to NotificationsBase, and is then shown; a chat push first goes through
 * ChatManager's permission check, whose callback shows it. A token is handed to
 * NotificationHelper, and binding derives the device id from the stored token. An inline reply is
 * posted to its chat dialog and then clears that chat's notification.
 */
package net.drarefen.transaction.notification;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

import net.drarefen.mql5.ChatManager;
import net.drarefen.mql5.NotificationsBase;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.ui.Publisher;

/**
 * Receives what the push service delivers: a push message (stored and shown), a new token, the
 * bind request, and the inline reply typed into a chat notification.
 */
public class PushEventReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE = "net.drarefen.transaction.intent.PUSH";
	public static final String ACTION_TOKEN = "net.drarefen.transaction.intent.TOKEN";
	public static final String ACTION_BIND = "net.drarefen.transaction.intent.BIND";
	public static final String ACTION_CHAT_REPLY = "net.drarefen.transaction.intent.CHAT_REPLY";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Intents with any other action, or with none, are ignored.
		if (ACTION_MESSAGE.equals(action))
			onPush(context, intent.getExtras());
		else if (ACTION_TOKEN.equals(action))
			NotificationHelper.onRegistered(context, intent.getStringExtra("token"));
		else if (ACTION_BIND.equals(action))
			onBind();
		else if (ACTION_CHAT_REPLY.equals(action))
			onReply(context, intent);
	}

	/**
	 * Extras: "from" ("Prefix:sender"), "text", optional "time" (ms), "chat_id", "chat_user".
	 */
	private void onPush(final Context context, Bundle extras) {
		if (extras == null || extras.getString("from") == null)
			return;
		NotificationsBase base = NotificationsBase.getInstance();
		// The new id is one more than the largest lastId over all categories, and never below 1;
		// for example, lastIds 4 and 9 give 10.
		long id = 1;
		for (int category = 0; category < PushMessage.TOTAL_CATEGORIES; category++)
			id = Math.max(id, base.lastId(category) + 1);
		// A missing "chat_id" or "chat_user" reads as 0; a dialog or user that is not found leaves
		// its display text null.
		ChatDialog dialog = ChatManager.getDefault().getDialogById(extras.getLong("chat_id"));
		ChatUser user = ChatManager.getDefault().getUserById(extras.getLong("chat_user"));
		PushMessage message = new PushMessage(id, extras.getString("from"), extras.getString("text", ""),
				extras.getLong("time", System.currentTimeMillis()), true, extras.getLong("chat_id"), extras.getLong("chat_user"),
				dialog == null ? null : dialog.displayText(), user == null ? null : user.displayText());
		base.add(message);
		// Only chat messages wait for the permission check; every other message is shown at once
		// with the allowed flag false.
		if (message.category != PushMessage.CATEGORY_CHAT) {
			NotificationHelper.showNotification(context, message, false);
			return;
		}
		ChatManager.getDefault().checkPushPermission(message, new ChatManager.PushCallback() {
			@Override
			public void onPushChecked(PushMessage message, boolean allowed) {
				NotificationHelper.showNotification(context, message, allowed);
			}
		});
	}

	/**
	 * Binding gives the device its push id (8 hex digits from the token) once it has a token.
	 */
	private void onBind() {
		String token = Settings.getString("GCM.ID", null);
		if (TextUtils.isEmpty(token))
			return;
		// %08X prints the token's int hash as 8 uppercase hex digits, with negative values in
		// two's complement; for example, a hash of -1 gives "FFFFFFFF".
		AccountsBase.setMetaQuotesId(String.format(Locale.ENGLISH, "%08X", token.hashCode()));
		// Resets the bind status, and sets the backoff to 2000, before announcing with event 1009.
		Settings.putInt("GCM.Status", 0);
		Settings.putLong("GCM.BindBackoff", 2000);
		Publisher.publish(1009);
	}

	private void onReply(Context context, Intent intent) {
		Bundle input = RemoteInput.getResultsFromIntent(intent);
		CharSequence reply = input == null ? null : input.getCharSequence("CHAT_REPLY");
		long chatId = intent.getLongExtra("chat_id", 0);
		// An empty reply, or one without a chat id, does nothing.
		if (TextUtils.isEmpty(reply) || chatId == 0)
			return;
		ChatManager chat = ChatManager.getDefault();
		ChatDialog dialog = chat.getDialogById(chatId);
		// The notification tagged with the chat id is cancelled only when the message was actually
		// posted.
		if (dialog != null && chat.postMessage2(dialog, reply.toString())) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null)
				manager.cancel(String.valueOf(chatId), 0);
		}
	}
}

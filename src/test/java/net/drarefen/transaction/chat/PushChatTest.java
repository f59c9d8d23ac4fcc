/*
 * Delivers a chat push for the signed-in user through the app's push broadcast and checks the
 * notification it posts, found by the chat id as tag and 0 as id. The first test answers the
 * notification's inline reply through RemoteInput. It expects the reply to become the chat's
 * newest message and the notification to be removed. The second replays the notification's tap
 * intent into the activity and expects that chat to open. Both move to the quotes tab before the
 * push arrives.
 */
package net.drarefen.transaction.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A chat push for the signed-in user: its notification, the inline reply and a tap on it. */
public class PushChatTest extends ChatTestBase {

	/**
	 * Chat id carried by the push; as a string it is also the notification's tag.
	 */
	private static final long ALICE_CHAT = 7001;

	private Notification deliverChatPush(MainActivity activity, String text) {
		// The extras name the sender, the chat and the chat user, and the notification title is
		// expected to be the part of "from" after "Chat:".
		activity.sendBroadcast(new Intent("net.drarefen.transaction.intent.PUSH").setPackage(activity.getPackageName())
				.putExtra("from", "Chat:Alice Trader").putExtra("text", text)
				.putExtra("chat_id", ALICE_CHAT).putExtra("chat_user", 501L));
		// waitFor polls until the notification with this tag and id 0 exists, instead of relying
		// on one idle pass.
		waitFor("notified", () -> notifications(activity).getNotification(String.valueOf(ALICE_CHAT), 0) != null);
		return notifications(activity).getNotification(String.valueOf(ALICE_CHAT), 0);
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications(Context context) {
		return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void inlineReplyIsPostedToTheChat() throws Exception {
		MainActivity activity = startApp();
		signIn(activity);
		clickView(R.id.bottom_bar_quotes);
		Notification shown = deliverChatPush(activity, "Are you around?");
		assertEquals("Chat", shown.getChannelId());
		assertEquals("Alice Trader", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, shown.actions.length);
		Notification.Action reply = shown.actions[0];
		// The reply action's single remote input uses the key CHAT_REPLY, which the answer below
		// must use too.
		assertEquals("CHAT_REPLY", reply.getRemoteInputs()[0].getResultKey());

		Intent answer = new Intent();
		Bundle results = new Bundle();
		results.putCharSequence("CHAT_REPLY", "Yes, here");
		// The typed text is attached under CHAT_REPLY to the intent, the same way the system fills
		// an inline reply.
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, results);
		// Sending the action's PendingIntent with that intent delivers the reply as the system
		// would.
		reply.actionIntent.send(activity, 0, answer);
		idle();
		ChatManager chat = ChatManager.getDefault();
		long count = chat.getMessagesCount(ALICE_CHAT);
		assertEquals("Yes, here", chat.getMessage(ALICE_CHAT, (int) count - 1).payload);
		// After the reply is posted, the notification for this chat is gone.
		assertNull(notifications(activity).getNotification(String.valueOf(ALICE_CHAT), 0));
	}

	@Test
	public void tappingAChatNotificationOpensTheChat() {
		MainActivity activity = startApp();
		signIn(activity);
		clickView(R.id.bottom_bar_quotes);
		Notification shown = deliverChatPush(activity, "See the new levels");
		// The intent saved in the content PendingIntent is replayed into the running activity as a
		// new intent.
		controller.newIntent(Shadows.shadowOf(shown.contentIntent).getSavedIntent());
		idle();
		assertTrue(shownRight(activity) instanceof ChatFragment);
		assertEquals(ALICE_CHAT, shownRight(activity).getArguments().getLong("chat_id"));
	}
}

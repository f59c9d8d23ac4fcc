/*
 * Runs a search from the dialog list's menu and checks where each kind of result leads. search
 * starts the app, signs in, opens the search screen and submits the query through the keyboard's
 * action key. It also sets the activity field that opened() uses to find the chat shown
 * afterwards. Results come back as one list in which plain string headers for messages, friends
 * and channels separate the found items.
 */
package net.drarefen.transaction.chat;

import android.app.Fragment;
import android.widget.ListView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatFragment;
import net.drarefen.transaction.ui.chat.ChatSearchFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search from the dialog list's menu over messages, friends and channels. */
public class ChatSearchTest extends ChatTestBase {

	private MainActivity activity;

	private ListView search(String text) {
		activity = startApp();
		signIn(activity);
		tapMenu(activity, R.string.find_messages);
		Fragment search = shownRight(activity);
		assertTrue(search instanceof ChatSearchFragment);
		// The query is submitted with IME_ACTION_SEARCH, as the keyboard's action key would.
		search(search, R.id.chat_search_query, text);
		return search.getView().findViewById(R.id.content_list);
	}

	private ChatDialog opened() {
		Fragment chat = shownRight(activity);
		assertTrue(chat instanceof ChatFragment);
		// The opened chat screen carries its dialog id in its "chat_id" argument.
		return ChatManager.getDefault().getDialogById(chat.getArguments().getLong("chat_id"));
	}

	@Test
	public void foundMessageOpensItsChat() {
		// "MORNING" is expected to find "Good morning, traders.", so matching ignores case.
		ListView results = search("MORNING");
		// The headers are plain strings and appear even with no item under them, which makes four
		// rows here.
		assertEquals(activity.getString(R.string.chat_messages), results.getItemAtPosition(0));
		assertEquals("Good morning, traders.", label(results.getItemAtPosition(1)));
		assertEquals(activity.getString(R.string.chat_friends), results.getItemAtPosition(2));
		assertEquals(activity.getString(R.string.chat_channels), results.getItemAtPosition(3));
		assertEquals(4, results.getCount());
		// Row 1 is the found message, and clicking it opens the chat that holds it.
		results.performItemClick(null, 1, 0);
		idle();
		assertEquals("Market Talk", opened().displayText());
	}

	@Test
	public void foundFriendOpensAPrivateChat() {
		ListView results = search("bob");
		// A found friend opens a private chat titled with the friend's name.
		tapRow(results, "Bob Analyst");
		ChatDialog chat = opened();
		assertEquals(ChatDialog.T_PRIVATE, chat.type);
		assertEquals("Bob Analyst", chat.displayText());
	}

	@Test
	public void foundChannelIsSubscribedAndOpened() {
		ListView results = search("forex");
		tapRow(results, "Forex Signals");
		ChatDialog channel = opened();
		assertEquals(ChatDialog.T_CHANNEL, channel.type);
		ChatManager chat = ChatManager.getDefault();
		boolean listed = false;
		// The channel must be in the dialog list after opening, which shows that the tap also
		// subscribed to it.
		for (int i = 0; i < chat.getDialogsCount(); i++)
			listed |= chat.getDialog(i).id == channel.id;
		assertTrue(listed);
	}
}

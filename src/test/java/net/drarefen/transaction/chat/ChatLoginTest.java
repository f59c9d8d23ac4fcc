/*
 * Walks the chat tab from a first visit to a signed-in dialog list. Backing out of the sign-in
 * shows the empty dialog list, and leaving the tab and coming back offers the sign-in again. The
 * Facebook button starts the SDK's activity, and typing USER and CHAT_PASSWORD signs in. The last
 * assertions expect exactly two chats for USER, in the order shown.
 */
package net.drarefen.transaction.chat;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.facebook.login.widget.LoginButton;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatDialogsFragment;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chat sign-in from the chat tab; the only test of its class since it signs in. */
public class ChatLoginTest extends ChatTestBase {

	@Test
	public void signInFromTheChatTabShowsTheDialogList() {
		MainActivity activity = startApp();
		openChatTab(activity);
		assertTrue(shown(activity) instanceof ChatLoginDialog);
		// Back without signing in shows the empty list, and no sign-in comes back over it
		activity.onBackPressed();
		idle();
		Fragment empty = shown(activity);
		assertTrue(empty instanceof ChatDialogsFragment);
		assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.empty_list_text).getVisibility());
		// Switching to quotes and back to chat brings the sign-in form up again.
		activity.findViewById(R.id.bottom_bar_quotes).performClick();
		idle();
		openChatTab(activity);
		Fragment login = shown(activity);
		assertTrue(login instanceof ChatLoginDialog);
		LoginButton social = login.getView().findViewById(R.id.fb_login_button);
		assertEquals(View.VISIBLE, social.getVisibility());
		assertTrue(social.isEnabled());
		social.performClick();
		// Robolectric records a started activity instead of running it, so the Facebook launch is
		// checked through the next started intent's component.
		assertEquals("com.facebook.FacebookActivity", Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// In sign-in mode the e-mail field that registration uses stays hidden.
		assertEquals(View.GONE, login.getView().findViewById(R.id.email).getVisibility());

		type(login, R.id.login, USER);
		type(login, R.id.password, CHAT_PASSWORD);
		click(login, R.id.login_button);

		ChatManager chat = ChatManager.getDefault();
		// State 1 is the same value signIn in ChatTestBase treats as signed in.
		assertEquals(1, chat.getLoginState());
		assertEquals(USER, chat.getCurrentUserCopy().login);
		Fragment dialogs = shown(activity);
		assertTrue(dialogs instanceof ChatDialogsFragment);
		ListView list = dialogs.getView().findViewById(R.id.content_list);
		assertEquals(2, list.getCount());
		assertEquals("Alice Trader", ((ChatDialog) list.getItemAtPosition(0)).displayText());
		assertEquals("Market Talk", ((ChatDialog) list.getItemAtPosition(1)).displayText());
	}
}

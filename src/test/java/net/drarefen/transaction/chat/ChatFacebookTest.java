/*
 * Checks that a Facebook sign-in ties each Facebook user id to one chat user. A new id goes
 * through registration, where a login the plain form already took is refused and a free one
 * creates the user. The same id then signs straight back in as that user, and a second id gets a
 * different user. facebookToken installs a current AccessToken before each onSocialLogin call, and
 * openForm reopens the chat tab, so each phase signs out and closes the form with back before the
 * next one starts.
 */
package net.drarefen.transaction.chat;

import android.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Facebook registration and sign-in of the chat: each Facebook user is a chat user of its own. */
public class ChatFacebookTest extends ChatTestBase {

	/** What the Facebook SDK's login hands the sign-in screen: the user's current token. */
	private static String facebookToken(String userId) {
		// The token string is built from the user id, so 4242 and 4343 give different tokens, and
		// the application id is read from the SDK rather than written out.
		AccessToken token = new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId, null, null, null, null, null, null, null);
		// Making it the SDK's current token stands in for the SDK's own login, and getToken
		// returns the same string the sign-in screen is then handed.
		AccessToken.setCurrentAccessToken(token);
		return token.getToken();
	}

	/** Opens the chat, which offers the sign-in (or, through its link, the registration). */
	private static ChatLoginDialog openForm(MainActivity activity, boolean registration) {
		openChatTab(activity);
		// The chat tab first shows the sign-in form; following its link replaces it with the
		// registration form, which is still a ChatLoginDialog, so the cast below holds in both
		// cases.
		if (registration)
			click(shown(activity), R.id.mql_auth_reg_redirect_link);
		return (ChatLoginDialog) shown(activity);
	}

	@Test
	public void eachFacebookUserIsAChatUserOfItsOwn() {
		MainActivity activity = startApp();
		ChatManager chat = ChatManager.getDefault();
		// Registers "formtrader" through the plain form so that this login is already taken when
		// the Facebook user later asks for it.
		Fragment form = openForm(activity, true);
		type(form, R.id.login, "formtrader");
		type(form, R.id.email, "form.trader@example.com");
		click(form, R.id.register_button);
		// The completion dialog and the form are closed so that the Facebook phase starts from a
		// fresh chat tab.
		lastDialog().dismiss();
		activity.onBackPressed();
		idle();

		// a login that the form registered is refused, a free one signs the Facebook user in
		ChatLoginDialog register = openForm(activity, true);
		// The Facebook id, token and e-mail reach the registration form, but the user is only
		// created once a login is chosen and submitted.
		register.onSocialLogin("4242", facebookToken("4242"), "fb.user@example.com");
		idle();
		type(register, R.id.login, "formtrader");
		click(register, R.id.register_button);
		// State 0 shows that the taken login left the chat signed out.
		assertEquals(0, chat.getLoginState());
		type(register, R.id.login, "fbtrader");
		click(register, R.id.register_button);
		ChatUser registered = chat.getCurrentUserCopy();
		assertEquals("fbtrader", registered.login);
		// Signing out and going back makes the next openForm start from the sign-in screen instead
		// of the dialog list.
		chat.logout2();
		activity.onBackPressed();
		idle();

		// the same Facebook id signs in as the same user again, another one as another user
		openForm(activity, false).onSocialLogin("4242", facebookToken("4242"), "fb.user@example.com");
		idle();
		// The same Facebook id yields the same chat user id and login without a second
		// registration.
		assertEquals(registered.id, chat.getCurrentUserCopy().id);
		assertEquals("fbtrader", chat.getCurrentUserCopy().login);
		chat.logout2();
		activity.onBackPressed();
		idle();
		// The second Facebook user comes without an e-mail, and null is accepted.
		openForm(activity, false).onSocialLogin("4343", facebookToken("4343"), null);
		idle();
		ChatUser other = chat.getCurrentUserCopy();
		assertNotEquals(registered.id, other.id);
		assertNotEquals(1000, other.id);
	}
}

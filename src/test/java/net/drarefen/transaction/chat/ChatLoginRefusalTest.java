package net.drarefen.transaction.chat;

import android.app.AlertDialog;
import android.app.Fragment;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;
import net.drarefen.ui.Publisher;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sign-in refusals: the validators' checks and the engine's failure status codes on event 1020. */
public class ChatLoginRefusalTest extends AppTestBase {

	private Fragment openLogin(MainActivity activity) {
		ChatScreens.openChatTab(activity);
		Fragment login = ChatScreens.shown(activity);
		assertTrue(login instanceof ChatLoginDialog);
		return login;
	}

	@Test
	public void emptyLoginOrPasswordIsRefusedBeforeAnyRequest() {
		MainActivity activity = startApp();
		Fragment login = openLogin(activity);
		ChatScreens.click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.login_required), ChatScreens.text(login, R.id.hint_details_login));

		ChatScreens.type(login, R.id.login, "1abc");
		ChatScreens.click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.login_invalid), ChatScreens.text(login, R.id.hint_details_login));

		ChatScreens.type(login, R.id.login, ChatScreens.USER);
		ChatScreens.click(login, R.id.login_button);
		assertEquals(activity.getString(R.string.password_required), ChatScreens.text(login, R.id.password_hint));
		assertEquals(0, ChatManager.getDefault().getLoginState());
		assertTrue(ChatScreens.shown(activity) instanceof ChatLoginDialog);
	}

	@Test
	public void failureStatusesShowTheirTexts() {
		MainActivity activity = startApp();
		Fragment login = openLogin(activity);
		Publisher.pumpMessage(1020, 8, 0, 401);
		ChatScreens.idle();
		assertEquals(activity.getString(R.string.auth_invalid_password), ChatScreens.text(login, R.id.password_hint));
		Publisher.pumpMessage(1020, 8, 0, 403);
		ChatScreens.idle();
		assertEquals(activity.getString(R.string.auth_ban), ChatScreens.text(login, R.id.password_hint));
		Publisher.pumpMessage(1020, 8, 0, 500);
		ChatScreens.idle();
		assertEquals(activity.getString(R.string.auth_failed), ChatScreens.text(login, R.id.password_hint));
		assertTrue(login.getView().findViewById(R.id.login_button).isEnabled());

		Publisher.pumpMessage(1020, 8, 0, -5);
		ChatScreens.idle();
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(old);
		assertTrue(old.isShowing());
	}
}

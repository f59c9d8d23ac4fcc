package net.drarefen.transaction.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;

/** Steps the chat tests share: the chat tab, the sign-in form, typing and list rows. */
abstract class ChatTestBase extends AppTestBase {
	static final String USER = "trader7";
	static final String CHAT_PASSWORD = "Secret1!";

	/** Delivers a push as the push service would: a broadcast with the receiver's action. */
	static void deliver(Context context, String from, String text) {
		context.sendBroadcast(new Intent("net.drarefen.transaction.intent.PUSH").setPackage(context.getPackageName())
				.putExtra("from", from).putExtra("text", text));
		idle();
	}

	/** Fragment shown in the right pane (or the main one on phones). */
	static Fragment shownRight(Activity activity) {
		Fragment right = activity.getFragmentManager().findFragmentById(R.id.content_right);
		return right != null && right.isVisible() ? right : shown(activity);
	}

	/** Taps the bottom bar's chat button. */
	static void openChatTab(Activity activity) {
		activity.findViewById(R.id.bottom_bar_chat).performClick();
		idle();
	}

	static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		idle();
	}

	/** Signs in through the chat tab's form unless the chat is signed in already. */
	static void signIn(Activity activity) {
		openChatTab(activity);
		if (ChatManager.getDefault().getLoginState() == 1)
			return;
		Fragment login = shown(activity);
		type(login, R.id.login, USER);
		type(login, R.id.password, CHAT_PASSWORD);
		click(login, R.id.login_button);
		openChatTab(activity);
	}

	/** Taps the row of the list whose text (toString of its item) holds the text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item != null && label(item).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static String label(Object item) {
		if (item instanceof ChatDialog)
			return ((ChatDialog) item).displayText();
		if (item instanceof ChatUser)
			return ((ChatUser) item).displayText();
		if (item instanceof ChatMessage)
			return ((ChatMessage) item).payload;
		return String.valueOf(item);
	}

	/** Types into a search field and presses the keyboard's action key. */
	static void search(Fragment fragment, int field, String text) {
		EditText edit = fragment.getView().findViewById(field);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}
}

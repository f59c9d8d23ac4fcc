/*
 * Exercises a chat's properties screen from three sides: an admin editing a group it created, an
 * admin managing its members, and a plain member who can only leave. Each test stores the started
 * app in the activity field, which createGroup and openProperties need, and signs in first.
 * Results are checked against ChatManager's dialog objects, fetched again through dialog(id) after
 * each step so they show the latest state. pick answers the invite list and the member menu by
 * clicking an item of the last alert dialog.
 */
package net.drarefen.transaction.chat;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatDialogsFragment;
import net.drarefen.transaction.ui.chat.ChatPropertiesFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A chat's properties, opened from the conversation's menu. */
public class ChatPropertiesTest extends ChatTestBase {

	/**
	 * Assigned at the start of each test, before any helper reads it.
	 */
	private MainActivity activity;

	/** Creates a group (as its admin) through the new-group screen and returns its id. */
	private long createGroup(String name) {
		// The new-group screen is reached through the menu's chat_new item, then the group choice
		// on the next screen.
		tapMenu(activity, R.string.chat_new);
		click(shownRight(activity), R.id.chat_new_group);
		Fragment group = shownRight(activity);
		type(group, R.id.chat_title, name);
		click(group, R.id.chat_create_button);
		ChatManager chat = ChatManager.getDefault();
		// The dialogs are scanned for an exact title match and the first one wins, so group titles
		// must be unique among the user's chats.
		for (int i = 0; i < chat.getDialogsCount(); i++)
			if (name.equals(chat.getDialog(i).displayText()))
				return chat.getDialog(i).id;
		throw new AssertionError("no group " + name);
	}

	private Fragment openProperties(String name) {
		// Selects the chat in the visible dialog list and opens its properties from the menu, so
		// the list must be on screen when this is called.
		tapRow(activity.findViewById(R.id.content_list), name);
		tapMenu(activity, R.string.chat_properties);
		Fragment properties = shownRight(activity);
		assertTrue(properties instanceof ChatPropertiesFragment);
		return properties;
	}

	private static ChatDialog dialog(long id) {
		return ChatManager.getDefault().getDialogById(id);
	}

	private static void pick(int item) {
		AlertDialog dialog = lastDialog();
		// The shadow clicks the item at that index as a user tap would, and idle lets the chosen
		// action finish.
		Shadows.shadowOf(dialog).clickOnItem(item);
		idle();
	}

	@Test
	public void adminRenamesMutesClosesAndReopens() {
		activity = startApp();
		signIn(activity);
		long id = createGroup("Swing Desk");
		Fragment properties = openProperties("Swing Desk");
		type(properties, R.id.chat_title, "Swing Traders");
		((CheckBox) properties.getView().findViewById(R.id.chat_write)).setChecked(false);
		click(properties, R.id.chat_save);
		assertEquals("Swing Traders", dialog(id).displayText());
		assertTrue(dialog(id).isLimited());

		((CheckBox) properties.getView().findViewById(R.id.chat_mute)).performClick();
		idle();
		assertTrue(dialog(id).isMuted());

		Button close = properties.getView().findViewById(R.id.chat_close);
		close.performClick();
		idle();
		assertTrue(dialog(id).isClosed());
		// Once closed, the same button reads chat_reopen, and a second click reopens the group.
		assertEquals(activity.getString(R.string.chat_reopen), close.getText().toString());
		close.performClick();
		idle();
		assertFalse(dialog(id).isClosed());
	}

	@Test
	public void adminInvitesPromotesAndRemovesMembersThenDeletes() {
		activity = startApp();
		signIn(activity);
		long id = createGroup("Options Room");
		Fragment properties = openProperties("Options Room");
		ListView members = properties.getView().findViewById(R.id.content_list);
		// A new group lists only its creator as a member.
		assertEquals(1, members.getCount());

		click(properties, R.id.chat_invite);
		// Item 1 of the invite list is expected to be the second member added, Bob Analyst.
		pick(1);
		assertEquals(2, members.getCount());
		ChatUser bob = (ChatUser) members.getItemAtPosition(1);
		assertEquals("Bob Analyst", bob.displayText());

		// A long press on member row 1 opens a menu in which item 0 is expected to promote and,
		// asked again, item 1 to remove.
		members.getOnItemLongClickListener().onItemLongClick(members, null, 1, 0);
		pick(0);
		int[] role = new int[1];
		// The role is returned through the one-element array.
		ChatManager.getDefault().getDialogUser(id, 1, role);
		assertEquals(ChatUser.CHAT_USER_ROLE_MODERATOR, role[0]);
		members.getOnItemLongClickListener().onItemLongClick(members, null, 1, 0);
		pick(1);
		assertEquals(1, members.getCount());

		// Deleting returns to the dialog list and takes the group out of ChatManager, so
		// getDialogById returns null.
		click(properties, R.id.chat_delete);
		assertTrue(shown(activity) instanceof ChatDialogsFragment);
		assertNull(dialog(id));
	}

	@Test
	public void memberLeavesAGroupWithoutAdminRights() {
		activity = startApp();
		signIn(activity);
		Fragment properties = openProperties("Market Talk");
		// For a plain member, the title and close controls are disabled, which leaves chat_leave
		// as the action to test.
		assertFalse(properties.getView().findViewById(R.id.chat_title).isEnabled());
		assertFalse(properties.getView().findViewById(R.id.chat_close).isEnabled());
		click(properties, R.id.chat_leave);
		assertTrue(shown(activity) instanceof ChatDialogsFragment);
		ListView list = activity.findViewById(R.id.content_list);
		// Every row left in the dialog list is checked so that no chat titled Market Talk remains
		// after leaving.
		for (int i = 0; i < list.getCount(); i++)
			assertFalse("Market Talk".equals(((ChatDialog) list.getItemAtPosition(i)).displayText()));
	}
}

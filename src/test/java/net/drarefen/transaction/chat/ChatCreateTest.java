/*
 * Covers creating chats from the dialog list menu after sign-in: a private chat made by tapping a
 * friend, a group with a member and a cropped avatar, and a channel. openCreate sets activity and
 * returns ChatCreateFragment. Each test goes on from there through the group constructor, the
 * avatar picker and the crop dialog, then finds the new chat in ChatManager by its display text.
 * The avatar is a generated bitmap, written to a temporary file and delivered as the picker's
 * result.
 */
package net.drarefen.transaction.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.chat.ChatCreateFragment;
import net.drarefen.transaction.ui.chat.ChatCropDialog;
import net.drarefen.transaction.ui.chat.ChatDialogsFragment;
import net.drarefen.transaction.ui.chat.ChatFragment;
import net.drarefen.transaction.ui.chat.ChatGroupConstructor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** New chats from the dialog list's menu: a private chat, a group with an avatar, a channel. */
public class ChatCreateTest extends ChatTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;

	private Fragment openCreate() {
		activity = startApp();
		signIn(activity);
		tapMenu(activity, R.string.chat_new);
		Fragment create = shownRight(activity);
		assertTrue(create instanceof ChatCreateFragment);
		return create;
	}

	/** The dialog of the list with this name, or null. */
	private static ChatDialog dialogNamed(String name) {
		// Scans ChatManager's dialogs by index; the first dialog with this display text wins, and
		// the method returns null if none matches.
		ChatManager chat = ChatManager.getDefault();
		for (int i = 0; i < chat.getDialogsCount(); i++)
			if (name.equals(chat.getDialog(i).displayText()))
				return chat.getDialog(i);
		return null;
	}

	@Test
	public void tappingAFriendOpensAPrivateChat() {
		Fragment create = openCreate();
		ListView friends = create.getView().findViewById(R.id.content_list);
		// The create screen must list exactly two friends for the signed-in user.
		assertEquals(2, friends.getCount());
		tapRow(friends, "Bob Analyst");
		Fragment chat = shownRight(activity);
		assertTrue(chat instanceof ChatFragment);
		// The opened chat's chat_id argument names its dialog in ChatManager, which must be
		// private and carry the friend's name.
		ChatDialog dialog = ChatManager.getDefault().getDialogById(chat.getArguments().getLong("chat_id"));
		assertEquals(ChatDialog.T_PRIVATE, dialog.type);
		assertEquals("Bob Analyst", dialog.displayText());
	}

	@Test
	public void groupIsCreatedWithMembersAndACroppedAvatar() throws Exception {
		Fragment create = openCreate();
		click(create, R.id.chat_new_group);
		Fragment group = shownRight(activity);
		assertTrue(group instanceof ChatGroupConstructor);
		// With the title set and one friend tapped, the created group is expected to report
		// totalUsers of 2.
		type(group, R.id.chat_title, "Scalpers");
		ListView friends = group.getView().findViewById(R.id.content_list);
		tapRow(friends, "Alice Trader");

		File png = folder.newFile("avatar.png");
		// A 64×64 solid blue ARGB bitmap, compressed to PNG at quality 100, serves as the picked
		// image.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(group, R.id.chat_avatar);
		// The avatar button's request is answered with the file URI. The crop dialog shown next
		// must be confirmed with Done before the group is created.
		Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle();
		Fragment crop = shownRight(activity);
		assertTrue(crop instanceof ChatCropDialog);
		click(crop, R.id.button_done);

		// Creating returns to the dialog list, and the new group must be of group type and carry
		// an avatar hash.
		click(group, R.id.chat_create_button);
		assertTrue(shown(activity) instanceof ChatDialogsFragment);
		ChatDialog created = dialogNamed("Scalpers");
		assertNotNull(created);
		assertEquals(ChatDialog.T_GROUP, created.type);
		assertEquals(2, created.totalUsers);
		assertNotNull(created.avatarHash);
	}

	@Test
	public void channelIsCreatedFromItsButtonAndAnEmptyNameIsRefused() {
		Fragment create = openCreate();
		click(create, R.id.chat_new_channel);
		Fragment channel = shownRight(activity);
		assertTrue(channel instanceof ChatGroupConstructor);
		// With the title empty, create adds no dialog. Once the channel is named, a channel dialog
		// is added and hasPermissionAdmin must hold for it.
		int count = ChatManager.getDefault().getDialogsCount();
		click(channel, R.id.chat_create_button);
		assertEquals(count, ChatManager.getDefault().getDialogsCount());

		type(channel, R.id.chat_title, "Daily Levels");
		click(channel, R.id.chat_create_button);
		ChatDialog created = dialogNamed("Daily Levels");
		assertNotNull(created);
		assertEquals(ChatDialog.T_CHANNEL, created.type);
		assertTrue(created.hasPermissionAdmin());
	}
}

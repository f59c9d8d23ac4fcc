/*
 * Edits one chat, given by chat_id. onStart looks the dialog up, fills the title, asks ChatManager
 * to sync its members and calls bind. bind copies the flags, avatar and member list into the views
 * and enables the editable fields only for admins. While started, the fragment listens on
 * Publisher channel 1020 and, on code 1 or 2, rereads the dialog and binds again. Each button or
 * check box calls ChatManager rather than changing the dialog object here, and the views are
 * refilled when an update rebinds them.
 */
package net.drarefen.transaction.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * Properties of a chat ("chat_id"): rename, private and write flags, mute, avatar, members
 * (long press: moderator or remove), invite a friend, close or reopen, delete, leave.
 */
public class ChatPropertiesFragment extends BaseFragment implements MessageHandler {
	private static final int REQUEST_IMAGE = 3;
	private ChatDialog dialog;
	private ArrayAdapter<ChatUser> members;
	private EditText title;
	private CheckBox priv, write, mute;
	private ImageView avatar;
	private View closeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_properties, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		title = (EditText) view.findViewById(R.id.chat_title);
		priv = (CheckBox) view.findViewById(R.id.chat_private);
		write = (CheckBox) view.findViewById(R.id.chat_write);
		mute = (CheckBox) view.findViewById(R.id.chat_mute);
		avatar = (ImageView) view.findViewById(R.id.chat_avatar);
		closeButton = view.findViewById(R.id.chat_close);
		// Members are shown through simple_list_item_1, which displays each ChatUser by its
		// toString.
		members = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<ChatUser>());
		ListView list = (ListView) view.findViewById(R.id.content_list);
		list.setAdapter(members);
		final ChatManager chat = ChatManager.getDefault();
		mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// bind sets this check box from the dialog, which fires the listener; comparing
				// with isMuted stops that from sending a mute request back.
				if (dialog != null && checked != dialog.isMuted())
					chat.muteDialog(dialog, checked);
			}
		});
		view.findViewById(R.id.chat_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null)
					chat.chatUpdate2(dialog.id, title.getText().toString().trim(), priv.isChecked(), write.isChecked(), null, null, null);
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog == null)
					return;
				// One button both closes and reopens, depending on isClosed; bind sets its label
				// to match.
				if (dialog.isClosed())
					chat.chatReopen2(dialog.id);
				else
					chat.chatClose2(dialog.id);
			}
		});
		view.findViewById(R.id.chat_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chat.deleteDialog2(dialog))
					openScreen(MainScreen.CHAT_DIALOGS, null);
			}
		});
		view.findViewById(R.id.chat_leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving removes the current user, taken from getCurrentUserCopy, from the
				// dialog; on success the chat list opens, as it does after a delete.
				if (chat.deleteDialogUser2(dialog, chat.getCurrentUserCopy()))
					openScreen(MainScreen.CHAT_DIALOGS, null);
			}
		});
		view.findViewById(R.id.chat_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInvite();
			}
		});
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentIntents.pickImage(ChatPropertiesFragment.this, REQUEST_IMAGE);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showMemberActions(members.getItem(position));
				return true;
			}
		});
	}

	private void showInvite() {
		final ChatManager chat = ChatManager.getDefault();
		// The friends request is sent and the list is read straight away, so the picker shows the
		// users already held under dialog 0.
		chat.friendsGet2(0, 50);
		final List<ChatUser> friends = new ArrayList<>();
		for (int i = 0, n = chat.getDialogUsersCount(0); i < n; i++)
			friends.add(chat.getDialogUser(0, i, null));
		String[] names = new String[friends.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = friends.get(i).displayText();
		new AlertDialog.Builder(getActivity()).setTitle(R.string.chat_invite)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// which is a position in friends, because names was built in the same
						// order.
						chat.invite2(dialog, friends.get(which));
					}
				}).show();
	}

	private void showMemberActions(final ChatUser user) {
		// Only admins get the menu; for others the long press still returns true, and nothing
		// opens.
		if (user == null || dialog == null || !dialog.hasPermissionAdmin())
			return;
		String[] actions = {getString(R.string.chat_make_moderator), getString(R.string.chat_remove_member)};
		new AlertDialog.Builder(getActivity()).setTitle(user.displayText())
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						ChatManager chat = ChatManager.getDefault();
						// Item 0 makes the member a moderator; item 1 removes them.
						if (which == 0)
							chat.setAccess(dialog, user, ChatUser.CHAT_USER_ROLE_MODERATOR);
						else
							chat.deleteDialogUser2(dialog, user);
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike the group screen, the cropped avatar is tied to the dialog id through
		// showChatCrop instead of coming back to this fragment.
		if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && dialog != null)
			ChatCropDialog.showChatCrop((MetaTraderBaseActivity) getActivity(), ChatManager.decodeScaledBitmap(getActivity(), data.getData()), dialog.id);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleRes(R.string.chat_properties);
		Publisher.subscribe((short) 1020, this);
		Bundle args = getArguments();
		dialog = ChatManager.getDefault().getDialogById(args == null ? 0 : args.getLong("chat_id"));
		if (dialog != null) {
			title.setText(dialog.displayText());
			ChatManager.getDefault().syncDialogUsers(dialog.id);
		}
		bind();
	}

	@Override
	public void onStop() {
		Publisher.unsubscribe((short) 1020, this);
		super.onStop();
	}

	private void bind() {
		if (dialog == null)
			return;
		ChatManager chat = ChatManager.getDefault();
		boolean admin = dialog.hasPermissionAdmin();
		// The check boxes show the inverse of isPublic and isLimited.
		priv.setChecked(!dialog.isPublic());
		write.setChecked(!dialog.isLimited());
		mute.setChecked(dialog.isMuted());
		// Non-admins see the fields but cannot edit them; mute stays enabled for everyone.
		title.setEnabled(admin);
		priv.setEnabled(admin);
		write.setEnabled(admin);
		// The close view is cast to Button to set its label to reopen or close.
		closeButton.setEnabled(admin);
		((android.widget.Button) closeButton).setText(dialog.isClosed() ? R.string.chat_reopen : R.string.close);
		// Without a stored avatar, a letter avatar seeded by the display text is shown instead.
		Bitmap bitmap = chat.getDialogAvatar(dialog, true);
		if (bitmap != null)
			avatar.setImageBitmap(bitmap);
		else
			avatar.setImageDrawable(new AvatarFactory.LetterAvatarDrawable(getActivity(), dialog.twoLettersTitle(), dialog.displayText()));
		List<ChatUser> list = new ArrayList<>();
		for (int i = 0, n = chat.getDialogUsersCount(dialog.id); i < n; i++) {
			// A new one-element int array is passed on each call, and its content is not read
			// here.
			ChatUser user = chat.getDialogUser(dialog.id, i, new int[1]);
			if (user != null)
				list.add(user);
		}
		// Clearing and refilling the adapter replaces the whole list on every bind, so removed
		// members disappear.
		members.clear();
		members.addAll(list);
	}

	@Override
	public void onMessage(int code, int param, Object extra) {
		if ((code == 1 || code == 2) && dialog != null) {
			// The dialog is reread by id; if it is no longer found, the old object and the views
			// stay as they are.
			ChatDialog updated = ChatManager.getDefault().getDialogById(dialog.id);
			if (updated != null) {
				dialog = updated;
				bind();
			}
		}
	}

	@Override
	public String getScreenTitle() {
		return "chat_properties";
	}
}

/*
 * Turns the new-chat screen into a form that creates a group or, when the channel argument is
 * true, a channel. It keeps the parent's friend list and loading, but makes the rows multi-choice,
 * hides the parent's buttons and shows the group fields. An avatar is picked as an image, decoded
 * and shown in ChatCropDialog, which hands the cropped bitmap back through onCropped. create then
 * sends the title, the flags, the checked friend ids and that bitmap to createGroupChat2.
 */
package net.drarefen.transaction.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

/**
 * New group or channel ("channel" argument): name, avatar (cropped), private and write flags,
 * and the friends to add.
 */
public class ChatGroupConstructor extends ChatCreateFragment implements ChatCropDialog.CropCallback {
	private static final int REQUEST_IMAGE = 3;
	private Bitmap avatar;
	private ImageView avatarView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.chat_group_params).setVisibility(View.VISIBLE);
		view.findViewById(R.id.chat_create_button).setVisibility(View.VISIBLE);
		view.findViewById(R.id.chat_create_buttons).setVisibility(View.GONE);
		// Multiple choice, together with removing the parent's click listener, makes a tap toggle
		// a check instead of opening a private chat.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(null);
		final EditText title = (EditText) view.findViewById(R.id.chat_title);
		final CheckBox priv = (CheckBox) view.findViewById(R.id.chat_private);
		final CheckBox write = (CheckBox) view.findViewById(R.id.chat_write);
		// Write defaults to on for groups and off for channels.
		write.setChecked(!isChannel());
		avatarView = (ImageView) view.findViewById(R.id.chat_avatar);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentIntents.pickImage(ChatGroupConstructor.this, REQUEST_IMAGE);
			}
		});
		view.findViewById(R.id.chat_create_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create(title.getText().toString().trim(), priv.isChecked(), write.isChecked());
			}
		});
	}

	private boolean isChannel() {
		return getArguments() != null && getArguments().getBoolean("channel");
	}

	@Override
	protected int listItemLayout() {
		return android.R.layout.simple_list_item_multiple_choice;
	}

	private void create(String title, boolean priv, boolean write) {
		// An empty trimmed title does nothing, and no message is shown.
		if (title.isEmpty())
			return;
		List<Long> ids = new ArrayList<>();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// The sparse array holds every position that was toggled, with false for those unchecked
		// again, so only true values count; with positions 1 and 3 checked, the ids of users 1 and
		// 3 are collected.
		for (int i = 0; checked != null && i < checked.size(); i++)
			if (checked.valueAt(i))
				ids.add(users.getItem(checked.keyAt(i)).id);
		// The boxed ids are copied into the primitive array that createGroupChat2 takes.
		long[] members = new long[ids.size()];
		for (int i = 0; i < members.length; i++)
			members[i] = ids.get(i);
		// avatar is null when no image was cropped. On success the screen moves to the chat list.
		if (ChatManager.getDefault().createGroupChat2(title, priv, write, isChannel(), members, avatar))
			openScreen(MainScreen.CHAT_DIALOGS, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked image is decoded at a reduced size before cropping, and this fragment
		// receives the result as the crop callback.
		if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			ChatCropDialog.showCropWithCallback((MetaTraderBaseActivity) getActivity(), ChatManager.decodeScaledBitmap(getActivity(), data.getData()), this);
	}

	@Override
	public void onCropped(Bitmap bitmap) {
		// The bitmap is stored for create; the preview changes only when the bitmap is not null.
		avatar = bitmap;
		if (avatarView != null && bitmap != null)
			avatarView.setImageBitmap(bitmap);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleRes(isChannel() ? R.string.chat_new_channel : R.string.chat_new_group);
	}

	@Override
	public String getScreenTitle() {
		return "chat_new_group";
	}
}

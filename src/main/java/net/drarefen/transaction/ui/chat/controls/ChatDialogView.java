/*
 * Row view for one chat dialog, built entirely in code. It shows an avatar, the bold name over a
 * one-line last message, and the unread count at the right end. setData fills it from a
 * ChatDialog, using a letter avatar when ChatManager has no bitmap.
 */
package net.drarefen.transaction.ui.chat.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.ui.chat.AvatarFactory;

import unnamed.DeviceUtils;

/**
 * Row of a chat dialog: avatar, name, last message and the unread count.
 */
public class ChatDialogView extends LinearLayout {
	private final ImageView avatar;
	private final TextView name;
	private final TextView lastMessage;
	private final TextView unread;

	public ChatDialogView(Context context) {
		super(context);
		// 8 dp of padding around the row and on both sides of the text column.
		int pad = (int) DeviceUtils.dpToPx(8, getResources());
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pad, pad, pad, pad);
		int side = (int) DeviceUtils.dpToPx(40, getResources());
		avatar = new ImageView(context);
		addView(avatar, new LayoutParams(side, side));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(pad, 0, pad, 0);
		name = new TextView(context);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		name.setSingleLine(true);
		lastMessage = new TextView(context);
		lastMessage.setSingleLine(true);
		lastMessage.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(name);
		texts.addView(lastMessage);
		// Width 0 with weight 1 lets the text column take all width the avatar and counter leave,
		// which pushes the counter to the right edge.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		unread = new TextView(context);
		addView(unread);
	}

	public void setData(ChatDialog dialog) {
		if (dialog == null)
			return;
		Bitmap bitmap = ChatManager.getDefault().getDialogAvatar(dialog, true);
		if (bitmap != null)
			avatar.setImageBitmap(bitmap);
		else
			avatar.setImageDrawable(new AvatarFactory.LetterAvatarDrawable(getContext(), dialog.twoLettersTitle(), dialog.displayText()));
		name.setText(dialog.displayText());
		lastMessage.setText(dialog.lastMessageText(getResources()));
		// Zero or negative counts show as an empty counter.
		unread.setText(dialog.unreadCount > 0 ? String.valueOf(dialog.unreadCount) : "");
	}
}

/*
 * Shared base for the rows of a chat or push message list. An adapter calls bindItem with the item
 * and its neighbour. bindItem routes by runtime type to setMessage or setPushMessage, which are
 * empty here and are meant for subclasses to override. The adapter then calls bindState to
 * highlight the selected row. While binding, subclasses use the protected helpers: setupAvatar and
 * updateGravity compare the author with the current user from ChatManager to tell own messages
 * from others, getStatusIcon picks the mark for own messages, and the text and time helpers ignore
 * a null view.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.types.PushMessage;

/**
 * Base of the rows of a chat or push message list: binds an item (chat or push message) with its
 * neighbour, and has the helpers the rows share (avatar, time, status mark, side).
 */
public class ChatBaseView extends LinearLayout {

	public ChatBaseView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	protected void initViews() {
	}

	public void setMessage(ChatMessage message, ChatMessage previousMessage, ChatDialog dialog) {
	}

	public void setPushMessage(PushMessage message, PushMessage previousMessage, ChatDialog dialog) {
	}

	/**
	 * A neighbour of the other type is passed as null, so a push message next to a chat message is
	 * bound as if it had no previous item; items of any other type are ignored.
	 */
	public void bindItem(Object item, Object neighbour, ChatDialog dialog) {
		if (item instanceof PushMessage)
			setPushMessage((PushMessage) item, neighbour instanceof PushMessage ? (PushMessage) neighbour : null, dialog);
		else if (item instanceof ChatMessage)
			setMessage((ChatMessage) item, neighbour instanceof ChatMessage ? (ChatMessage) neighbour : null, dialog);
	}

	/**
	 * Highlights the row whose id is the selected one.
	 */
	public void bindState(Object prev, Object item, long selectedId) {
		// Items of other types get id 0, which is never highlighted, so a selectedId of 0 selects
		// nothing.
		long id = item instanceof ChatMessage ? ((ChatMessage) item).id : item instanceof PushMessage ? ((PushMessage) item).id : 0;
		// Resource 0 clears the background, so a recycled row loses an earlier highlight.
		setBackgroundResource(id != 0 && id == selectedId ? R.color.list_item_selected : 0);
	}

	public void setupSize(ViewGroup parent) {
	}

	public static boolean isFirstFromUser(ChatDialog dialog, ChatMessage message, ChatMessage previous) {
		// A message starts a new run when there is nothing before it, the author changes, or the
		// previous one is a service message; for example, two messages in a row from author 7 make
		// the second one not first. The dialog argument is not used.
		return message == null || previous == null || previous.author != message.author || previous.isService();
	}

	protected void setupAvatar(Context context, ImageView view, ChatMessage message, ChatDialog dialog, boolean first) {
		if (view == null || message == null)
			return;
		ChatManager chat = ChatManager.getDefault();
		// Own messages and private dialogs need no avatar.
		if (message.author == chat.getCurrentUserId() || (dialog != null && dialog.type == ChatDialog.T_PRIVATE)) {
			view.setVisibility(View.GONE);
			return;
		}
		// Later messages of a run keep the avatar space (INVISIBLE, not GONE) so their bubbles
		// stay aligned under the first one.
		if (!first) {
			view.setVisibility(View.INVISIBLE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		ChatUser user = chat.getUserById(message.author);
		Bitmap bitmap = chat.getUserAvatar(user, true);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			// Without a bitmap, the letters and the colour seed both come from the user's display
			// text; a null user passes null to both calls.
			String name = user == null ? null : user.displayText();
			view.setImageDrawable(new AvatarFactory.LetterAvatarDrawable(context, ChatDialog.twoLettersTitle(name), name));
		}
	}

	protected void setMessageText(TextView view, String text, boolean linkify) {
		if (view == null)
			return;
		view.setText(text);
		// Links are added after setText because Linkify works on the text already in the view.
		if (linkify)
			Linkify.addLinks(view, Linkify.WEB_URLS);
	}

	protected String formatTime(long time) {
		// Formats the time of day only, following the device's 12 or 24 hour setting.
		return DateFormat.getTimeFormat(getContext()).format(time);
	}

	protected void setTimeText(TextView view, long time) {
		if (view != null)
			view.setText(formatTime(time));
	}

	/**
	 * The mark of an own message: pending, not sent, seen by the other side, or none (0).
	 */
	protected int getStatusIcon(ChatMessage message, ChatDialog dialog) {
		if (message == null || message.author != ChatManager.getDefault().getCurrentUserId())
			return 0;
		if (message.isError())
			return R.drawable.ic_order_error;
		if (message.isPending())
			return R.drawable.ic_processing;
		// The checks run in order: error, then pending, then seen. Ids and lastSeen are compared
		// as numbers, so once lastSeen reaches 120, every own message with an id up to 120 shows
		// the done mark.
		if (dialog != null && dialog.lastSeen >= message.id)
			return R.drawable.ic_order_done;
		return 0;
	}

	/**
	 * Own messages go to the right in their own colour, everyone else's to the left.
	 */
	protected void updateGravity(ChatMessage message, boolean firstFromUser) {
		View container = findViewById(R.id.container);
		if (container == null || message == null)
			return;
		boolean mine = message.author == ChatManager.getDefault().getCurrentUserId();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
		params.gravity = mine ? Gravity.RIGHT : Gravity.LEFT;
		container.setLayoutParams(params);
		// Own bubbles use fixed colours, while others take theirs from resources. The last two
		// BubbleDrawable flags are set only for the first message of a run, one for others'
		// messages and one for own ones, so at most one of them is ever true.
		int fill = mine ? 0xFFDCF0FF : getResources().getColor(R.color.chat_friend_message);
		int border = mine ? 0xFFB0D4F0 : getResources().getColor(R.color.chat_friend_border);
		container.setBackgroundDrawable(new ChatItemsAdapter.BubbleDrawable(fill, border, !mine && firstFromUser, mine && firstFromUser));
	}
}

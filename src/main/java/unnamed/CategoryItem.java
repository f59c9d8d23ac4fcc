/*
 * Wraps one push category id. The title, icon and name are resolved once in the constructor, while
 * the count and last-message getters query NotificationsBase each time they are called, or
 * ChatManager for the chat unread count, so they reflect the stores at the moment of the call.
 */
package unnamed;

import net.drarefen.mql5.ChatManager;
import net.drarefen.mql5.NotificationsBase;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.PushMessage;

/**
 * One push message category (PushMessage.CATEGORY_* 0..5) with its counts and last message, read
 * from NotificationsBase on each call.
 */
public class CategoryItem {
	private static final int[] TITLES = { R.string.category_chat, R.string.category_broker,
			R.string.category_terminal, R.string.category_mql5com, R.string.category_other,
			R.string.category_hosting };

	public final int id;
	public final int titleRes;
	public final int iconResId;
	public final String name;

	private CategoryItem(int id) {
		this.id = id;
		// An id outside 0..5 throws ArrayIndexOutOfBoundsException here.
		this.titleRes = TITLES[id];
		// Only CATEGORY_MQL5COM gets its own icon; every other category shares one.
		this.iconResId = id == PushMessage.CATEGORY_MQL5COM ? R.drawable.ic_notify_mql5 : R.drawable.ic_notify_blue;
		this.name = MetaTrader5.getContext().getString(titleRes);
	}

	public static CategoryItem create(int id) {
		return new CategoryItem(id);
	}

	public int getMessageCount() {
		return NotificationsBase.getInstance().totalCategory(id);
	}

	/** Chat counts its unread chat messages; the other categories their unread push messages. */
	public int getUnreadCount() {
		if (id == PushMessage.CATEGORY_CHAT)
			return (int) ChatManager.getDefault().getUnreadTotal();
		return NotificationsBase.getInstance().unread(id);
	}

	/** The text of the newest message, or null when the category is empty. */
	public String getLastMessage() {
		final NotificationsBase base = NotificationsBase.getInstance();
		// lastId gives the category's newest message id and getById resolves it; when no message
		// is found the result is null text.
		final PushMessage message = base.getById(base.lastId(id));
		return message == null ? null : message.payload;
	}
}

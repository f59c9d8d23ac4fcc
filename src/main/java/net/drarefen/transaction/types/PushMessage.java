/*
 * Holds one push notification: id, category code, sender label, text, time, a new flag and chat
 * identifiers, all final once built. Several constructors fill the same fields. The short ones
 * delegate, passing zero chat ids or null chat names. The parsing constructor takes a raw
 * "prefix:name" sender, gets the category from categoryFromString and builds a display label cut
 * to BY_MAX_LEN. One more constructor builds a local chat invitation from a string resource.
 */
package net.drarefen.transaction.types;

import android.content.Context;
import android.text.TextUtils;

import net.drarefen.transaction.R;
import net.drarefen.tools.Keep;

@Keep
public class PushMessage {

    /**
     * Whole sender string that maps to CATEGORY_HOSTING. It is tested only after the colon-prefix
     * lookup has not returned.
     */
    private static final String SENDER_HOSTING_SERVER = "Hosting Server";

    private static final int PAYLOAD_TEXT_LEN = 250;
    /**
     * Cap on the label stored in by: a name of this length or longer is cut to BY_MAX_LEN - 3
     * characters plus an ellipsis.
     */
    private static final int BY_MAX_LEN = 32;

    public static final int CATEGORY_CHAT = 0;
    public static final int CATEGORY_BROKER = 1;
    public static final int CATEGORY_TERMINAL = 2;
    public static final int CATEGORY_MQL5COM = 3;
    public static final int CATEGORY_OTHER = 4;
    public static final int CATEGORY_HOSTING = 5;
    public static final int TOTAL_CATEGORIES = 6;

    public static final int VIBRATION_NEVER = 0;
    public static final int VIBRATION_SILENT = 1;
    public static final int VIBRATION_ALWAYS = 2;

    @Keep
    public final long id;

    @Keep
    public final int category;

    @Keep
    public final String by;

    @Keep
    public final long time;

    @Keep
    public final boolean isNew;

    public final long chatId;
    public final long chatUser;

    @Keep
    public final String payload;

    @Keep
    public PushMessage(long id, int category, String by, String payload, long time, boolean isNew,
                       long chatId, long chatUser) {
        this.id = id;
        this.category = category;
        this.by = by;
        this.time = time;
        this.isNew = isNew;
        this.payload = payload;
        this.chatId = chatId;
        this.chatUser = chatUser;
    }

    /**
     * Picks a category from the text before the first colon. For example, "Broker:Alpha" gives
     * CATEGORY_BROKER and "Hosting Server", which has no colon, gives CATEGORY_HOSTING. ":x", an
     * unknown prefix or any other string gives CATEGORY_OTHER.
     */
    public static int categoryFromString(String category) {
        int cat = -1;
        int s = category.indexOf(":");
        // s > 0 needs a non-empty prefix; a missing colon (-1) or a leading colon (0) skips the
        // lookup.
        if (s > 0) {
            final String value = category.substring(0, s);
            switch (value) {
                case "Chat" -> cat = CATEGORY_CHAT;
                case "Broker" -> cat = CATEGORY_BROKER;
                case "MetaTrader 4 Terminal", "MetaTrader 5 Terminal" -> cat = CATEGORY_TERMINAL;
                case "MQL5.com" -> cat = CATEGORY_MQL5COM;
            }
            // For an unknown prefix cat stays -1, matches no case and falls through to the checks
            // below.
            switch (cat) {
                case CATEGORY_CHAT:
                    return PushMessage.CATEGORY_CHAT;
                case CATEGORY_BROKER:
                    return PushMessage.CATEGORY_BROKER;
                case CATEGORY_TERMINAL:
                    return PushMessage.CATEGORY_TERMINAL;
                case CATEGORY_MQL5COM:
                    return PushMessage.CATEGORY_MQL5COM;
            }
        }
        if (category.equals(SENDER_HOSTING_SERVER))
            return PushMessage.CATEGORY_HOSTING;
        return PushMessage.CATEGORY_OTHER;
    }

    public PushMessage(long id, int category, String by, String payload, long time, boolean isNew) {
        this(id, category, by, payload, time, isNew, 0, 0);
    }

    /**
     * Passes null chat and user names, so a sender in the chat category ends up with by set to
     * "Chat".
     */
    public PushMessage(long id, String by, String payload, long time, boolean isNew, long chatId, long chatUser) {
        this(id, by, payload, time, isNew, chatId, chatUser, null, null);
    }

    /**
     * Builds a chat invitation whose text is the chat_invitation resource filled with
     * lastSelfMessage. translationId becomes chatId, chatUser is 0 and the message is always
     * marked new.
     */
    public PushMessage(Context context, long id, String lastSelfMessage, long translationId, long time) {
        this.id = id;
        by = "Chat";
        payload = context.getString(R.string.chat_invitation, lastSelfMessage);
        this.time = time;
        chatId = translationId;
        chatUser = 0;
        category = CATEGORY_CHAT;
        isNew = true;
    }

    public PushMessage(long id, String from, String text, long time, boolean isNew, long chatId, long chatUser, String chatName, String chatUserN) {
        this.id = id;
        this.payload = text;
        this.time = time;
        this.isNew = isNew;
        this.chatId = chatId;
        this.chatUser = chatUser;

        int s = from.indexOf(":");
        // When from has no colon, s is -1 and byUserName below becomes the whole string.
        category = categoryFromString(from);

        String byUserName = from.substring(s + 1, from.length());
        String temp;
        // Chat messages show the user name, or else the chat name, or else "Chat". All other
        // categories show the text after the colon.
        if (category == CATEGORY_CHAT) {
            if (!TextUtils.isEmpty(chatUserN))
                temp = chatUserN;
            else
                temp = !TextUtils.isEmpty(chatName) ? chatName : "Chat";
        } else {
            temp = byUserName;
        }
        if (temp != null) {
            // Example: a 40-character name becomes its first 29 characters plus "...", 32 in all;
            // a 31-character name is kept whole.
            if (temp.length() >= BY_MAX_LEN) {
                temp = temp.substring(0, BY_MAX_LEN - 3);
                if (temp != null)
                    temp += "...";
            }
            by = temp;
        } else {
            by = "Unknown";
        }
    }
}

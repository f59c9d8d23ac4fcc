/*
 * Immutable snapshot of one chat conversation whose type, flag bits and permission bits drive the
 * capability checks. canInviteUser combines isClosed, the permission checks and isLimited in a
 * fixed order. lastMessageText and subTitle build list-row text from the title-message fields, the
 * user count, or a lookup through the default ChatManager. twoLettersTitle turns a name into a
 * short initials badge using the private addChar helper, which keeps surrogate pairs whole.
 */
package net.drarefen.transaction.types;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import net.drarefen.transaction.R;
import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Keep;

@Keep
public class ChatDialog {
    public static final short T_PRIVATE = 1;
    public static final short T_GROUP = 2;
    public static final short T_CHANNEL = 3;

    /**
     * Bit masks over flags; each is tested on its own by the matching is-method.
     */
    private static final long F_PUBLIC = 2;
    private static final long F_LIMITED = 4;
    private static final long F_HIDDEN = 8;
    private static final long F_CLOSED = 16;
    private static final long F_MUTE = 32;

    private static final short CHAT_PERMISSION_FLAG_WRITE = 1;
    private static final short CHAT_PERMISSION_FLAG_MODERATE = 2;
    private static final short CHAT_PERMISSION_FLAG_ADMIN = 4;

    /**
     * A group with more members than this shows its member count as the subtitle instead of the
     * looked-up one.
     */
    private static final int TITLE_SIMPLIFY_BORDER = 8;

    public final long id;

    public final String name;
    public final short type;
    public final int unreadCount;
    public final long time;
    public final long flags;
    public final long author;
    public final String titleMessage;
    public final short titleMime;
    public final long titleMessageId;
    public final long titleUser;
    public final int titleMessageFlags;
    public final short titleType;

    public final String avatar;
    public final byte[] avatarHash;
    public final long lastSeen;
    public final long lastAccess;
    public final String url;
    public final String links;
    public final String description;
    public final int permissions;
    public final int totalUsers;

    @Keep public ChatDialog(final String name, final String titleMessage, final long titleMessageId, final long titleUser, final int titleMessageFlags, final short titleType, final short titleMime, final byte[] avatarHash, final String avatar, final String description, final String links, final String url, final long id, final long author, final long lastAccess, final long time, final short type, final long flags, final int unreadCount, final int permissions, final int totalUsers, final long lastSeen ) {
        this.name = name;
        this.titleMessage = titleMessage;
        this.titleMessageId = titleMessageId;
        this.titleUser = titleUser;
        this.titleMessageFlags = titleMessageFlags;
        this.titleType = titleType;
        this.titleMime = titleMime;
        this.avatarHash = avatarHash;
        this.avatar = avatar;
        this.description = description;
        this.links = links;
        this.url = url;
        this.id = id;
        this.author = author;
        this.lastAccess = lastAccess;
        this.time = time;
        this.type = type;
        this.flags = flags;
        this.unreadCount = unreadCount;
        this.permissions = permissions;
        this.totalUsers = totalUsers;
        this.lastSeen = lastSeen;
    }

    /**
     * Appends the character at pos, or both halves of a surrogate pair when a high surrogate is
     * followed by another char. A pos past the end leaves result unchanged, for example the
     * position after a trailing space.
     */
    private static String addChar(final String fullText, final String result, final int pos) {
        if (pos < fullText.length()) {
            final char sym = fullText.charAt(pos);
            if (Character.isHighSurrogate(sym) && (pos+1) < fullText.length()) {
                return result + fullText.substring(pos, pos + 2);
            }
            return result + sym;
        }
        return result;
    }

    /**
     * The order matters: a closed dialog refuses even admins, and admins and moderators pass even
     * when the dialog is limited. Only after those checks does a limited dialog or a channel
     * refuse; otherwise any positive permissions value allows the invite.
     */
    public boolean canInviteUser() {
        if ( isClosed() ) return false;
        if ( hasPermissionAdmin() || hasPermissionModerator() ) return true;
        if ( isLimited() ) return false;
        return permissions > 0;
    }

    public String displayText() {
        if (!TextUtils.isEmpty(name)) return name;
        return "";
    }

    public boolean hasPermissionAdmin() {
        return (permissions & CHAT_PERMISSION_FLAG_ADMIN) != 0;
    }

    public boolean hasPermissionModerator() {
        return (permissions & CHAT_PERMISSION_FLAG_MODERATE) != 0;
    }

    public boolean hasPermissionWriter() {
        return (permissions & CHAT_PERMISSION_FLAG_WRITE) != 0;
    }

    public boolean isClosed() {
        return (flags & F_CLOSED) != 0;
    }

    public boolean isDescriptionEnable() {
        switch ( type ) {
            case T_CHANNEL:
                return true;
        }
        return false;
    }

    public boolean isHidden() {
        return (flags & F_HIDDEN) != 0;
    }

    /**
     * Channels count as limited whether or not the F_LIMITED bit is set.
     */
    public boolean isLimited() {
        if ( (flags & F_LIMITED) != 0 ) return true;
        switch (type) {
            case T_CHANNEL:
                return true;
        }
        return false;
    }

    public boolean isLinksEnable() {
        switch ( type ) {
            case T_CHANNEL:
                return true;
        }
        return false;
    }

    public boolean isMql5SystemUser() {
        return author == 18799;
    }

    public boolean isMuted() {
        return (flags & F_MUTE) != 0;
    }

    public boolean isPublic() {
        return (flags & F_PUBLIC) != 0;
    }

    /**
     * A dialog is unseen when the last-seen id is below the id of the message shown as the title.
     */
    public boolean isUnseen() {
        return lastSeen < titleMessageId;
    }

    /**
     * File messages get a label chosen by mime type instead of their text: image, video, or a file
     * label for anything else. Plain text is trimmed, and null resources or null text give an
     * empty string.
     */
    public String lastMessageText(final Resources r) {
        if ( r == null ) return "";
        if ( (titleMessageFlags & ChatMessage.IS_FILE ) != 0 ) {
            if ( titleMime == ChatMessage.MIME_IMAGE) return ChatManager.chatImageLabel(r);
            if ( titleMime == ChatMessage.MIME_VIDEO) return ChatManager.chatVideoLabel(r);
            return ChatManager.chatFileLabel(r);
        }
        return titleMessage != null ? titleMessage.trim() : "";
    }

    /**
     * Channels always show the user count, while groups show it only above TITLE_SIMPLIFY_BORDER,
     * that is 9 or more members. With a null context, or in any other case, the subtitle comes
     * from ChatManager, and an empty result becomes null.
     */
    public String subTitle(final Context context) {
        if (type == T_CHANNEL && context != null ) return context.getString(R.string.chat_users_subtitle,String.valueOf(totalUsers));
        if (type == T_GROUP && totalUsers > TITLE_SIMPLIFY_BORDER  && context != null ) return context.getString(R.string.chat_users_subtitle,String.valueOf(totalUsers));
        final String subTitle = ChatManager.getDefault().getDialogSubTitle(id);
        if (!TextUtils.isEmpty(subTitle)) return subTitle;
        return null;
    }

    public String twoLettersTitle() {
        return twoLettersTitle(name);
    }

    /**
     * Takes the first character and the one after the first space: "Ann Lee" gives "AL", "Ann"
     * gives "A", and a null or empty name gives "??". A space at index 0 is not treated as a
     * separator.
     */
    public static String twoLettersTitle(final String fullText) {
        String result = "??";
        if (!TextUtils.isEmpty(fullText)) {
            result = "";
            result = addChar(fullText, result, 0);
            final int nextPos = fullText.indexOf(' ');
            if (nextPos > 0) {
                result = addChar(fullText, result, nextPos + 1);
            }
        }
        return result;
    }
}

/*
 * Chat message, immutable except for fileHash, whose flags bits mark it as a file, image, pending,
 * service or unsent message. The static displayText turns service subtypes into localized
 * sentences using the user name, the message text and the owning dialog. fileDownload derives a
 * cache file name from the content hash and the payload's extension, looking for a shared copy
 * before a local one. isDownloaded then checks that file against fileSize.
 */
package net.drarefen.transaction.types;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import net.drarefen.transaction.R;
import net.drarefen.tools.AttachmentFile;
import net.drarefen.tools.Keep;

@Keep
public class ChatMessage {
    /**
     * Bit masks tested against flags; several may be set at once, and hasAttach treats
     * HAS_ATTACHMENT and IS_FILE alike.
     */
    public static final int      HAS_ATTACHMENT = 4;
    public static final int      IS_FILE        = 8;
    public static final int      IS_PENDING     = 16;
    public static final int      IS_HIDDEN      = 32;
    public static final int      IS_SERVICE     = 64;
    public static final int      IS_IMAGE       = 128;
    public static final int      NOT_SENT       = 256;
    public static final int      OVERRIDE       = 512;

    /**
     * Service message kinds handled by displayText; SUBTYPE_LOADER and any unlisted code fall
     * through to the raw text.
     */
    public static final short    SUBTYPE_USER_ADD             = 1;
    public static final short    SUBTYPE_USER_REMOVE          = 2;
    public static final short    SUBTYPE_IS_PUBLIC            = 3;
    public static final short    SUBTYPE_IS_LIMITED           = 4;
    public static final short    SUBTYPE_IS_CLOSED            = 5;
    public static final short    SUBTYPE_NAME                 = 6;
    public static final short    SUBTYPE_CREATE               = 7;
    public static final short    SUBTYPE_USER_SUICIDE         = 251;
    public static final short    SUBTYPE_LOADER               = 252;
    public static final short    SUBTYPE_NO_PUBLIC            = 253;
    public static final short    SUBTYPE_NO_LIMITED           = 254;
    public static final short    SUBTYPE_REOPEN               = 255;

    public static final int TRIMMED = 1;
    public static final int TRIMMED_BY_SENDER = 2;

    public static final short MIME_NONE = 0;
    public static final short MIME_IMAGE = 1;
    public static final short MIME_VIDEO = 2;
    public static final short MIME_AUDIO = 3;

    public final long id;
    public final long author;
    public final long time;
    public final String payload;
    public final int flags;
    public final int fileSize;
    /**
     * The only mutable field; fileDownload hex-encodes it into the file name, so changing it
     * changes which file is looked up.
     */
    public byte[] fileHash;
    public final short subType;
    public final short mineInt;

    @Keep
    public ChatMessage(final long id, final long author, final String payload, final long time, final int flags, final int fileSize, final byte[] fileHash, final short subType, final short mineInt) {
        this.id = id;
        this.author = author;
        this.time = time;
        this.payload = payload;
        this.flags = flags;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.subType = subType;
        this.mineInt = mineInt;
    }

    /**
     * Uppercase hex with two chars per byte; the 0xFF mask maps negative bytes to 80..FF, so
     * {0x1A, -1} gives "1AFF". Null gives an empty string.
     */
    private static String byteArrayToHex(final byte[] a) {
        if ( a == null )
            return "";
        final char[] hexChars = new char[a.length * 2];
        for( int j = 0; j < a.length; j++ ) {
            final int v = a[j] & 0xFF;
            hexChars[j * 2] = "0123456789ABCDEF".charAt(v >>> 4);
            hexChars[j * 2 + 1] = "0123456789ABCDEF".charAt(v & 0x0F);
        }
        return new String(hexChars);
    }

    /**
     * Null resources return an empty string only after the dialog fields are read, and a null
     * dialog is allowed. When the dialog is a channel, removal, closing, renaming, creation and
     * reopening use a channel wording that drops the acting user; removal names the dialog
     * instead. Public and private changes always name the dialog, and limit changes name the user.
     */
    public static String displayText(final Resources r,final String text,final String userName,final short subType,final ChatDialog dialog ) {
        final boolean isChannel = dialog != null && dialog.type == ChatDialog.T_CHANNEL;
        final String dialogName = dialog != null ? dialog.displayText() : "";

        if ( r == null ) return "";
        switch (subType) {
            case SUBTYPE_USER_ADD:
                return r.getString(R.string.chat_system_invite,userName,text);
            case SUBTYPE_USER_REMOVE:
                if ( isChannel ) return r.getString(R.string.chat_system_remove_channel,dialogName,text);
                return r.getString(R.string.chat_system_remove,userName,text);
            case SUBTYPE_IS_PUBLIC:
                return r.getString(R.string.chat_system_mk_public,dialogName);
            case SUBTYPE_IS_LIMITED:
                return r.getString(R.string.chat_system_mk_limited,userName);
            case SUBTYPE_IS_CLOSED:
                if ( isChannel ) return r.getString(R.string.chat_system_closed_channel);
                return r.getString(R.string.chat_system_closed,userName);
            case SUBTYPE_NAME:
                if ( isChannel ) return r.getString(R.string.chat_system_rename_channel,text);
                return r.getString(R.string.chat_system_rename,userName,text);
            case SUBTYPE_CREATE:
                if ( isChannel ) return r.getString(R.string.chat_system_created_channel,text);
                return r.getString(R.string.chat_system_created,userName,text);
            case SUBTYPE_NO_PUBLIC:
                return r.getString(R.string.chat_system_mk_private,dialogName);
            case SUBTYPE_NO_LIMITED:
                return r.getString(R.string.chat_system_mk_unlimited,userName);
            case SUBTYPE_REOPEN:
                if ( isChannel ) return r.getString(R.string.chat_system_reopen_channel);
                return r.getString(R.string.chat_system_reopen,userName);
            case SUBTYPE_USER_SUICIDE:
                return r.getString(R.string.chat_system_suicide,userName);
        }
        return text;
    }

    /**
     * Returns null unless the message is a file or image with a non-zero size and a non-negative
     * id. Hash {0x1A, 0xFF} with payload "chart.png" gives "1AFF.png", while a payload with no dot
     * after its first character is appended whole. A shared copy found by findShared is preferred;
     * otherwise a local file under chat_attaches is opened.
     */
    public AttachmentFile fileDownload(final Context context) {
        if ( (!isFile() && !isImage()) || fileSize == 0 || id < 0 ) return null;
        // file name is the content hash plus the extension of the original name
        String extension = payload;
        if (!TextUtils.isEmpty(extension)) {
            final int dotPos = extension.lastIndexOf(".");
            if (dotPos > 0) extension = extension.substring(dotPos);
        }
        final String fileName = byteArrayToHex(fileHash) + extension;
        final AttachmentFile shared = AttachmentFile.findShared(fileName, "MQL5");
        return shared == null ? AttachmentFile.openLocal(context, fileName, "chat_attaches") : shared;
    }

    public final boolean hasAttach() {
        return (flags & HAS_ATTACHMENT) != 0 || (flags & IS_FILE) != 0;
    }

    /**
     * Re-derives the attachment on each call, so the result reflects the current fileHash and
     * payload.
     */
    public boolean isDownloaded(final Context context) {
        return isDownloaded(fileDownload(context),fileSize);
    }

    public final boolean isError() {
        return (flags & NOT_SENT) != 0;
    }

    public final boolean isFile() {
        return (flags & IS_FILE) != 0;
    }

    public final boolean isImage() {
        return (flags & IS_IMAGE) != 0;
    }

    public final boolean isPending() {
        return (flags & IS_PENDING) != 0;
    }

    public final boolean isService() {
        return (flags & IS_SERVICE) != 0;
    }

    @Override
    public String toString() {
        return payload;
    }

    /**
     * Needs both a finished file and an exact size match, so a complete file of a different size
     * counts as not downloaded. A null attach gives false.
     */
    public static boolean isDownloaded(final AttachmentFile attach, final long size) {
        if ( attach == null ) return false;
        return attach.isComplete() && attach.getSize() == size;
    }
}

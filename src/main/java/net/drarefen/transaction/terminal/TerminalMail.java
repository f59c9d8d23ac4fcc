package net.drarefen.transaction.terminal;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.List;

import net.drarefen.transaction.types.MailAddress;
import net.drarefen.transaction.types.MailAttachment;
import net.drarefen.transaction.types.MailMessage;

/**
 * Mobile terminal Mail methods.
 */

public class TerminalMail extends TerminalSpreads {

    /**
     * Opening and closing the mail base are protected and left to subclasses. All other mail calls
     * are public natives.
     */
    protected native boolean mailLoad(final String path, final String username, final AssetManager am);

    protected native void mailBaseShutdown();

    public TerminalMail(final Context context) {
        // Only passes the context up the chain. The mail base is not opened here.
        super(context);
    }

    /**
     * Get indexed record from mail base
     */
    public native int mailAddressTotal();

    public native MailAddress mailAddressGet(final int index);

    /**
     * Sends mail to specified accounts
     */
    public native boolean mailSend(final long myId, final long toId, final String subject, final String html, final
    int encoding, final List<MailAttachment> files);

    /**
     * Get total mail messages
     */
    public native int mailViewTotal();

    public native int mailViewTotal(final long fromId);

    /**
     * Get indexed mail message
     */
    public native MailMessage mailViewGet(final int index);

    public native MailMessage mailViewGet(final long fromId, final int index);

    public native MailMessage mailGetById(final long mailID);

    /**
     * Get html text of specified mail
     */
    public native String mailViewGetText(final long mailID);

    /**
     * Get Attachments on specified mail
     */
    public native boolean mailViewGetAttachments(final long mailID, final List<MailAttachment> array);

    /**
     * Marks specified message as readed
     */
    public native boolean mailSetReaded(final long mailID);

    /**
     * Deletes specified mail from base
     */
    public native boolean mailDelete(final long mailID);

    /**
     * Deletes all mail messages
     */
    public native void mailDeleteAll();

    public native boolean mailDeleteGroup(final long group);

    public native int mailUnreadCount();

    public native boolean mailIsMailEnabled();

    public native void mailRebuildView();
}

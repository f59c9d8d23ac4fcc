/*
 * Shows a chat message that carries a file. Binding fills the avatar, caption, time, side
 * alignment, preview, size or progress label and status mark from the message and its dialog.
 * While attached, the row listens on Publisher channel 1020 for refresh messages and on channel
 * 1025 for the permission result, and it keeps its message registered with ChatManager as pending.
 * A tap on the preview or the download button goes through saveFile, which checks the storage
 * permission and then starts or cancels the transfer. If the permission is still missing,
 * saveRequested lets the later permission message finish the save.
 */
package net.drarefen.transaction.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.AttachmentFile;
import net.drarefen.tools.PermissionHelper;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.ui.chat.controls.ChatDownloadButton;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * Subclasses swap the layout through inflateLayout and the preview rendering through
 * refreshPreview and setPreviewBitmap.
 */
public class ChatFileMessageView extends ChatBaseView implements MessageHandler, View.OnClickListener, View.OnLongClickListener {

    /**
     * The current binding; message is also what this view registers with ChatManager as pending
     * while attached.
     */
    private ChatMessage message;
    private ChatMessage previousMessage;
    private ChatDialog dialog;

    private View containerView;
    private TextView messageView;
    private TextView fileSizeView;
    private TextView timeView;
    private TextView outerFileView;
    private ImageView previewView;
    private ChatDownloadButton downloadButton;
    private ImageView userIconView;
    private ImageView markView;

    /**
     * last file download progress
     */
    private int lastFileProgress = Integer.MIN_VALUE;
    /**
     * flag to know if file save requested
     */
    private boolean saveRequested = false;
    /**
     * message for permission acquired
     */
    private MessageHandler saveListener = new MessageHandler() {
        @Override
        public void onMessage(int msg, int wParam1, Object lParam2) {
            // Acts only on message 0 for the attachment-save request, and only if this view asked
            // for the save. saveRequested is cleared on detach and in setMessage, so a recycled
            // row ignores a result meant for its earlier message.
            if (msg == 0 && wParam1 == R.id.permission_attachment_save && saveRequested) {
                saveFile();
            }
        }
    };

    /**
     * Kept for building the IconTinter in refreshPreview.
     */
    private Context context;

    public ChatFileMessageView(Context context) {
        super(context);

        this.context = context;

        // The layout must be inflated before initViews looks up its children; subclasses override
        // inflateLayout to supply their own layout.
        inflateLayout(context);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Publisher.subscribe((short) 1020, this);
        Publisher.subscribe((short) 1025, saveListener);

        final ChatManager chat = ChatManager.getDefault();
        // The registration follows the window: it is undone on detach and moved to the new message
        // in setMessage.
        chat.addPendingMessage(message);
    }

    @Override
    protected void onDetachedFromWindow() {
        final ChatManager chat = ChatManager.getDefault();
        chat.removePendingMessage(message);

        Publisher.unsubscribe((short) 1020, this);
        Publisher.unsubscribe((short) 1025, saveListener);

        // Dropping the pending save stops a permission result that arrives after detach from
        // starting a download.
        saveRequested = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        // Shared by the preview and the download button. A message with a positive id goes through
        // saveFile, which downloads or cancels depending on the file state.
        if (message != null && message.id > 0)
            saveFile();
        else
            ChatManager.getDefault().cancelFile2(message.id);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void setMessage(ChatMessage message, ChatMessage previousMessage, ChatDialog dialog) {
        super.setMessage(message, previousMessage, dialog);

        saveRequested = false;

        // The pending registration only changes while attached; a detached row gets its message
        // registered later by onAttachedToWindow.
        final boolean attached = getWindowToken() != null;
        if (attached)
            ChatManager.getDefault().removePendingMessage(this.message);
        this.message = message;
        if (attached)
            ChatManager.getDefault().addPendingMessage(message);
        this.previousMessage = previousMessage;
        this.dialog = dialog;
        // Reset so that updateFileSize rewrites the label even when the new message's file state
        // equals the old one's.
        lastFileProgress = Integer.MIN_VALUE;

        bindMessage();
    }

    protected void inflateLayout(Context context) {
        inflate(context, R.layout.record_chat_file, this);
        containerView = findViewById(R.id.container);
    }

    @Override
    protected void updateGravity(ChatMessage message, boolean firstFromUser) {
        final ChatManager chat = ChatManager.getDefault();
        final Resources res = getResources();
        if (containerView == null || res == null || message == null)
            return;
        final boolean isMyMessage = message.author == chat.getCurrentUserId();
        // The container sits in a LinearLayout; own messages go right, others go left.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)containerView.getLayoutParams();
        params.gravity = isMyMessage ? Gravity.RIGHT : Gravity.LEFT;
        containerView.setLayoutParams(params);
    }

    @Override
    protected void initViews() {
        super.initViews();
        messageView = (TextView)findViewById(R.id.message);
        fileSizeView = (TextView)findViewById(R.id.file_size);
        timeView = (TextView)findViewById(R.id.message_outer);
        outerFileView = (TextView)findViewById(R.id.message_outer_file);
        downloadButton = (ChatDownloadButton)findViewById(R.id.file_state);
        previewView = (ImageView)findViewById(R.id.preview);
        userIconView = (ImageView)findViewById(R.id.user_icon);
        markView = (ImageView)findViewById(R.id.mark);
        // Either view can be missing from a subclass layout, hence the null checks; both use this
        // class as click and long-click listener.
        if (previewView != null) {
            previewView.setOnClickListener(this);
            previewView.setOnLongClickListener(this);
        }
        if (downloadButton != null) {
            downloadButton.setOnClickListener(this);
            downloadButton.setOnLongClickListener(this);
        }
    }

    protected void refreshPreview() {
        ChatManager chat = ChatManager.getDefault();
        ChatManager.ImageAttachment image = chat.getAttachment(getContext(), message);
        // Without an attachment or a preview bitmap, the generic background and a gray-tinted
        // image icon are shown; otherwise setPreviewBitmap, which subclasses replace, draws the
        // image.
        if (image == null || image.getPreview() == null) {
            if (previewView != null) {
                previewView.setBackgroundResource(R.drawable.image_attachment_generic);
                IconTinter tinter = new IconTinter(context);
                Drawable icon = tinter.tintDrawable(R.drawable.ic_image, R.color.gray_5);
                previewView.setImageDrawable(icon);
            }
        } else
            setPreviewBitmap(previewView, image);
    }

    protected void setPreviewBitmap(ImageView previewView, ChatManager.ImageAttachment image) {
        // The base version shows the full image, not the preview.
        if (previewView != null)
            previewView.setImageBitmap(image.fullImage);
    }

    /**
     * obtain and update file size label
     */
    protected void updateFileSize() {
        ChatManager chat = ChatManager.getDefault();
        final int progress = chat.getFileState(message.id);
        // An unchanged state only redraws the button; the label text is rebuilt only when the
        // state moves.
        if (progress == lastFileProgress) {
            downloadButton.invalidate();
            return;
        }
        // Pending messages and non-negative states show transferred / total, with a negative state
        // counted as zero. For example, state 512000 with fileSize 2097152 shows both formatted
        // sizes joined by " / ". A negative state on a message that is not pending shows the total
        // alone.
        lastFileProgress = progress;
        // update download progress
        if (fileSizeView != null) {
            // display size or progress
            if (message.isPending() || lastFileProgress >= 0)
                fileSizeView.setText(Formatter.formatShortFileSize(getContext(), lastFileProgress < 0 ? 0 : lastFileProgress) + " / " + Formatter.formatShortFileSize(getContext(), message.fileSize));
            else
                fileSizeView.setText(Formatter.formatShortFileSize(getContext(), message.fileSize));
            downloadButton.invalidate();
        }

        if (outerFileView != null) {
            String time = formatTime(message.time);
            outerFileView.setText(time);
        }
    }

    private void bindMessage() {
        // When called from setMessage, lastFileProgress was just reset, so updateFileSize rewrites
        // the label; on a later rebind it does so only if the state changed.
        if (message == null)
            return;
        final ChatManager chat = ChatManager.getDefault();
        final boolean isMyMessage = message.author == chat.getCurrentUserId();
        final boolean firstFromUser = ChatBaseView.isFirstFromUser(dialog, message, previousMessage);
        setupAvatar(getContext(), userIconView, message, dialog, firstFromUser);
        // attachment file state
        if (downloadButton != null)
            downloadButton.setFile(message);
        // text message
        setMessageText(messageView, message.payload, false);
        // time
        setTimeText(timeView, message.time);
        // update side of messaging
        updateGravity(message, true);
        // load preview
        refreshPreview();

        updateFileSize();

        if (markView != null) {
            int resId = getStatusIcon(message, dialog);
            // A zero status icon hides the mark entirely.
            if (resId != 0) {
                markView.setImageResource(resId);
                markView.setVisibility(View.VISIBLE);
            } else
                markView.setVisibility(View.GONE);
        }
    }

    /**
     * save file to device storage
     */
    private void saveFile() {
        // no media downloaded successfully
        final Context c = getContext();
        // Error and pending messages cannot be saved.
        if (message == null || message.isError() || message.isPending())
            return;
        // save file to device
        saveRequested = true;
        // Save file requires STORAGE_WRITE permission
        if (c instanceof Activity && !PermissionHelper.checkPermission((Activity)c, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.id.permission_attachment_save))
            return;
        // Reached only when the context is not an Activity or the permission is already granted.
        // saveRequested is set before the check so the 1025 permission message can call saveFile
        // again, and it is cleared here so that message will not repeat the save.
        saveRequested = false;
        ChatManager chat = ChatManager.getDefault();
        // A negative state starts a download into the file from message.fileDownload, which is
        // skipped if that returns null; any other state makes the same tap cancel the transfer.
        if (chat.getFileState(message.id) < 0) {
            // download file if it is not yet downloaded
            AttachmentFile f = message.fileDownload(c);
            if (f != null)
                chat.downloadFile2(message.id, f.getType(), f);
        } else
            chat.cancelFile2(message.id);
    }

    @Override
    public void onMessage(int msg, int wParam1, Object lParam2) {
        // Message 17 refreshes the preview and size label, message 2 refreshes only the avatar,
        // and message 1 reloads the dialog by id from ChatManager and rebinds everything.
        if (msg == 17) {
            if (message != null) {
                // update preview
                refreshPreview();
                // update current file progress (if downloading)
                updateFileSize();
            }
        } else if (msg == 2) {
            if (message == null)
                return;
            boolean firstFromUser = ChatBaseView.isFirstFromUser(dialog, message, previousMessage);
            // avatar
            setupAvatar(getContext(), userIconView, message, dialog, firstFromUser);

        } else if (msg == 1) {
            // reload dialog object
            if (dialog != null) {
                ChatManager chat = ChatManager.getDefault();
                dialog = chat.getDialogById(dialog.id);
            }
            if (message != null)
                bindMessage();
        }
    }
}

/*
 * Shows a text row for either a chat message or a push message; each setter clears the other kind,
 * and the refresh handlers act only while a chat message is bound. While attached, the row listens
 * on Publisher channel 1020: message 2 redraws the avatar, and message 1 reloads the dialog and
 * rebinds. A delete checkbox, driven from outside through setDeleteCheckState, forwards its clicks
 * to a weakly held listener with this row as the clicked view.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.transaction.ui.chat.controls.ChatText;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

public class ChatTextMessageView extends ChatBaseView implements MessageHandler {

    private ChatMessage message;
    private ChatMessage previousMessage;
    /**
     * Non-null only while the row shows a push message; setMessage resets it.
     */
    private PushMessage pushMessage;
    private PushMessage previousPushMessage;
    private ChatDialog dialog;

    private TextView titleView;
    private ChatText textView;
    private View containerView;
    private ImageView avatarView;
    private CheckBox deleteCheckBox;
    /**
     * Held weakly, so the row does not keep the listener alive; once the listener is collected,
     * clicks are dropped.
     */
    private WeakReference<OnClickListener> deleteListener;

    public ChatTextMessageView(Context context) {
        super(context);

        inflate(context, R.layout.record_chat_message, this);
        initViews();
    }

    private void bindMessage() {
        final ChatManager chat = ChatManager.getDefault();
        // Callers invoke this only with a non-null message.
        final boolean isMyMessage = message.author == chat.getCurrentUserId();

        final boolean firstFromUser = isFirstFromUser(dialog, message, previousMessage);
        // avatar
        setupAvatar(getContext(), avatarView, message, dialog, firstFromUser);
        // text title
        final ChatUser user = chat.getUserById(message.author);
        // userName is null when ChatManager has no user for the author.
        final String userName = user == null ? null : user.displayText();

        if (titleView != null) {
            // Title choice: dialog type 3 without moderator permission shows the dialog name, any
            // other dialog except type 1 shows the author's name, and type 1 or no dialog hides
            // the title. Own messages hide the title in every case, and its color is the first
            // entry of generateAvatar for the shown text.
            if (dialog != null && dialog.type == 3 && !dialog.hasPermissionModerator()) {
                int[] colors = ChatUser.generateAvatar(dialog.displayText());
                titleView.setVisibility(isMyMessage ? View.GONE : View.VISIBLE);
                titleView.setText(dialog.displayText());
                titleView.setTextColor(colors[0]);
            } else if (dialog != null && dialog.type != 1) {
                int[] colors = ChatUser.generateAvatar(userName);
                titleView.setVisibility(isMyMessage ? View.GONE : View.VISIBLE);
                titleView.setText(userName);
                titleView.setTextColor(colors[0]);
            } else
                titleView.setVisibility(View.GONE);
        }
        // text message and time
        setMessageText(textView, message.payload, true);
        // ChatText carries its own time and status icon, which are set after the text.
        textView.setTime(formatTime(message.time));
        textView.setSeen(getStatusIcon(message, dialog));
        // update side of messaging
        updateGravity(message, firstFromUser);
    }

    private void bindPushMessage() {
        final Resources res = getResources();
        // Divides both times by 86,400,000 and draws the tail when the results differ or there is
        // no previous push. For example, 90,000,000 and 170,000,000 both give 1, so there is no
        // tail, while 180,000,000 gives 2.
        boolean tail = previousPushMessage == null || previousPushMessage.time / (24 * 60 * 60 * 1000) != pushMessage.time / (24 * 60 * 60 * 1000);
        // text message and time
        setMessageText(textView, pushMessage.payload, true);
        textView.setTime(formatTime(pushMessage.time));
        if (containerView != null && res != null) {
            // Push rows always use the friend bubble colors and hide the avatar; the title shows
            // the sender from pushMessage.by.
            containerView.setBackgroundDrawable(new ChatItemsAdapter.BubbleDrawable(res.getColor(R.color.chat_friend_message), res.getColor(R.color.chat_friend_border), false, tail));
        }
        avatarView.setVisibility(View.GONE);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(pushMessage.by);
        }
    }

    @Override
    public void setMessage(ChatMessage message, ChatMessage previousMessage, ChatDialog dialog) {
        super.setMessage(message, previousMessage, dialog);

        // Switching to message mode drops any push message bound earlier to this recycled row.
        pushMessage = null;

        this.message = message;
        this.previousMessage = previousMessage;
        this.dialog = dialog;

        if (message != null)
            bindMessage();
    }
    @Override
    public void setPushMessage(PushMessage pushMessage, PushMessage previousPushMessage, ChatDialog dialog) {
        super.setPushMessage(pushMessage, previousPushMessage, dialog);

        // Clearing message makes onMessage skip this row while it shows a push message.
        message = null;

        this.pushMessage = pushMessage;
        this.previousPushMessage = previousPushMessage;
        this.dialog = dialog;

        if (pushMessage != null)
            bindPushMessage();
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleView = (TextView)findViewById(R.id.title_name);
        textView = (ChatText)findViewById(R.id.message);
        containerView = findViewById(R.id.container);
        avatarView = (ImageView)findViewById(R.id.user_icon);
        deleteCheckBox = (CheckBox) findViewById(R.id.delete_checkbox);
        // The checkbox is optional in the layout.
        if (deleteCheckBox != null)
            deleteCheckBox.setOnClickListener(deleteClickForwarder);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unsubscribed in onDetachedFromWindow.
        Publisher.subscribe((short) 1020, this);
    }

    @Override
    public void onMessage(int msg, int wParam1, Object lParam2) {
        if (msg == 2) {
            if (message == null)
                return;
            boolean firstFromUser = ChatBaseView.isFirstFromUser(dialog, message, previousMessage);
            // avatar
            setupAvatar(getContext(), avatarView, message, dialog, firstFromUser);

        } else if (msg == 1) {
            // reload dialog object
            if (dialog != null) {
                ChatManager chat = ChatManager.getDefault();
                // The stored dialog is replaced by ChatManager's current one before rebinding.
                dialog = chat.getDialogById(dialog.id);
            }
            if (message != null)
                bindMessage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Publisher.unsubscribe((short) 1020, this);
        super.onDetachedFromWindow();
    }

    /**
     * visibility takes a View visibility constant such as View.GONE.
     */
    public void setDeleteCheckState(int visibility, boolean checked){
        if(deleteCheckBox!= null){
            deleteCheckBox.setVisibility(visibility);
            deleteCheckBox.setChecked(checked);
        }
    }

    public void setOnDeleteListener(OnClickListener listener){
        deleteListener = new WeakReference<>(listener);
    }

    private OnClickListener deleteClickForwarder = new OnClickListener(){
        @Override
        public void onClick(View v){
            OnClickListener toReturn = null;
            if(deleteListener == null)
                toReturn = null;
            else
                toReturn = deleteListener.get();

            if(toReturn != null)
                toReturn.onClick(ChatTextMessageView.this);
        }
    };
}

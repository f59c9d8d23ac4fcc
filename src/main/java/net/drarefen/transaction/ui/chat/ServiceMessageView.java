/*
 * Shows a chat service message as text built by ChatMessage.displayText from the payload, subtype,
 * dialog and the author's display name. setMessage stores the message and dialog and renders at
 * once. While attached to a window the view listens on Publisher channel 1020 and re-renders when
 * a message with id 0 arrives.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

public class ServiceMessageView extends ChatBaseView implements MessageHandler {
    private TextView textView;
    private ChatMessage message;
    private ChatDialog dialog;

    public ServiceMessageView(final Context context) {
        super(context);
        inflate(context, R.layout.record_chat_service_message, this);
        textView = (TextView) findViewById(R.id.message);
        setClickable(false);
        initViews();
    }

    private void updateText() {
        if (message != null) {
            ChatUser author = ChatManager.getDefault().getUserById(message.author);
            // An author that ChatManager cannot find is shown as "?".
            String name = author == null ? "?" : author.displayText();
            CharSequence text = ChatMessage.displayText(getResources(), message.payload, name, message.subType, dialog);
            textView.setText(text);
        }
    }

    @Override
    public void setMessage(ChatMessage msg, ChatMessage prev, final ChatDialog dialog) {
        super.setMessage(msg, prev, dialog);
        message = msg;
        this.dialog = dialog;
        updateText();
    }

    @Override
    public void onMessage(int id, int param, Object data) {
        switch (id) {
            case 0:
                updateText();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subscription lasts only while the view is attached, paired with the unsubscribe on
        // detach.
        Publisher.subscribe((short) 1020, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Publisher.unsubscribe((short) 1020, this);
        super.onDetachedFromWindow();
    }

}

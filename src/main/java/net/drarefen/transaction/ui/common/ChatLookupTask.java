/*
 * Runs on the chat thread when openChat cannot open a dialog at once. If the weakly held activity
 * is still alive, it fetches the dialog by id and posts a ChatDialogUiTask to the UI thread to
 * open it.
 */
package net.drarefen.transaction.ui.common;

import java.lang.ref.WeakReference;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.types.ChatDialog;

class ChatLookupTask implements Runnable {
    final MetaTraderBaseActivity owner;
    final WeakReference activityRef;
    final ChatManager chatManager;
    final long dialogId;
    final String message;

    ChatLookupTask(MetaTraderBaseActivity owner, WeakReference<MetaTraderBaseActivity> activityRef, ChatManager chatManager, long dialogId, String message) {
        this.owner = owner;
        this.activityRef = activityRef;
        this.chatManager = chatManager;
        this.dialogId = dialogId;
        this.message = message;
    }

    @Override
    public void run() {
        final MetaTraderBaseActivity activity = (MetaTraderBaseActivity) activityRef.get();
        // A collected or finishing activity drops the request with no feedback. A null dialog is
        // still posted, and sendChatMessage then returns false.
        if (activity != null && !activity.isFinishing()) {
            final ChatDialog dialog = chatManager.getDialogById(dialogId);
            activity.runOnUiThread(new ChatDialogUiTask(this, activity, dialog));
        }
    }
}

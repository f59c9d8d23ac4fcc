/*
 * Runs on the UI thread once ChatLookupTask has looked up a dialog, and passes the activity, that
 * dialog and the task's message to the owner's sendChatMessage.
 */
package net.drarefen.transaction.ui.common;

import net.drarefen.transaction.types.ChatDialog;

class ChatDialogUiTask implements Runnable {
    final ChatLookupTask task;
    final MetaTraderBaseActivity activity;
    final ChatDialog dialog;

    ChatDialogUiTask(ChatLookupTask task, MetaTraderBaseActivity activity, ChatDialog dialog) {
        this.task = task;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        task.owner.sendChatMessage(activity, dialog, task.message);
    }
}

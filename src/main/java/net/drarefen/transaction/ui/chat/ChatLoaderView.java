/*
 * A chat list row with no data binding: it inflates the loader layout, then runs the base
 * initViews.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;

import net.drarefen.transaction.R;

public class ChatLoaderView extends ChatBaseView {

    public ChatLoaderView(Context context) {
        super(context);

        inflateLayout(context);
        initViews();
    }

    protected void inflateLayout(Context context) {
        inflate(context, R.layout.record_chat_loader, this);
    }
}

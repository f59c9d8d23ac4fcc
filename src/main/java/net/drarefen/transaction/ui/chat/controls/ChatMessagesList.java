/*
 * ListView of chat bubbles whose scrollToPosition jumps straight to a row through setSelection.
 */
package net.drarefen.transaction.ui.chat.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of chat bubbles.
 */
public class ChatMessagesList extends ListView {

	public ChatMessagesList(Context context) {
		super(context);
	}

	public ChatMessagesList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void scrollToPosition(int position) {
		setSelection(position);
	}
}

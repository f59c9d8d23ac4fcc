/*
 * TextView for a message bubble that always shows its text with the time appended. The setText
 * override and setTime both rebuild the displayed text with compose(), so either can be called
 * first. setSeen puts the read mark at the right as a compound drawable.
 */
package net.drarefen.transaction.ui.chat.controls;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Message text of a chat bubble with the time and the seen mark after it.
 */
public class ChatText extends TextView {
	private CharSequence body = "";
	private String time;

	public ChatText(Context context) {
		super(context);
	}

	public ChatText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// A null text is stored as "", so compose() never appends to null.
		body = text == null ? "" : text;
		super.setText(compose(), type);
	}

	public void setTime(String time) {
		this.time = time;
		super.setText(compose(), BufferType.SPANNABLE);
	}

	public void setSeen(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
	}

	private CharSequence compose() {
		if (time == null || time.isEmpty())
			return body;
		// For body "Hi" and time "12:30" the text becomes "Hi  12:30", with characters 2 to 9
		// shown at 75% size.
		SpannableStringBuilder sb = new SpannableStringBuilder(body);
		int start = sb.length();
		sb.append("  ").append(time);
		sb.setSpan(new RelativeSizeSpan(0.75f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}
}

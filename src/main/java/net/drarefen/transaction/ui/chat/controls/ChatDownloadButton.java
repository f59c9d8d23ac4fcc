/*
 * Draws a download control over a file message. Nothing is drawn when no message is set or the
 * file is already on the device. Otherwise it draws a dark disc with either a white arrow or a
 * white progress arc, based on ChatManager's file state for the message id. setFile redraws it;
 * progress changes appear only when the view is redrawn.
 */
package net.drarefen.transaction.ui.chat.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.types.ChatMessage;

/**
 * Round button over a file preview: an arrow while the file is not downloaded, a progress arc
 * while it is, nothing once it is on the device.
 */
public class ChatDownloadButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arc = new RectF();
	private ChatMessage message;

	public ChatDownloadButton(Context context) {
		super(context);
	}

	public ChatDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFile(ChatMessage message) {
		this.message = message;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (message == null || message.isDownloaded(getContext()))
			return;
		// The radius is half the shorter side minus 2 px, so the disc fits inside the view.
		float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2 - 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x80000000);
		canvas.drawCircle(w / 2, h / 2, r, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		int state = ChatManager.getDefault().getFileState(message.id);
		// A non-negative state is treated as bytes received. The check on fileSize keeps the
		// division below from dividing by zero.
		if (state >= 0 && message.fileSize > 0) {
			arc.set(w / 2 - r + 4, h / 2 - r + 4, w / 2 + r - 4, h / 2 + r - 4);
			// The sweep starts at the top (-90°): 250 of 1000 bytes gives 360 × 250 / 1000 = 90°,
			// a quarter circle.
			canvas.drawArc(arc, -90, 360f * state / message.fileSize, false, paint);
		} else {
			// The arrow is a vertical line from r/2 above the centre to r/2 below it, plus two
			// diagonal lines meeting at its lower end.
			canvas.drawLine(w / 2, h / 2 - r / 2, w / 2, h / 2 + r / 2, paint);
			canvas.drawLine(w / 2 - r / 3, h / 2 + r / 6, w / 2, h / 2 + r / 2, paint);
			canvas.drawLine(w / 2 + r / 3, h / 2 + r / 6, w / 2, h / 2 + r / 2, paint);
		}
	}
}

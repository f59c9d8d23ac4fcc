/*
 * Shows a picture scaled into the view's centred square, with a white circle marking the avatar
 * area. square() picks the centred square of the source, and both onDraw and getResult draw that
 * square, so the preview matches the result.
 */
package net.drarefen.transaction.ui.chat.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a picture with the centred square that becomes the avatar; getResult gives that square
 * at 512x512.
 */
public class CropView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();
	private Bitmap source;

	public CropView(Context context) {
		super(context);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSource(Bitmap bitmap) {
		source = bitmap;
		invalidate();
	}

	private Rect square() {
		// Needs a source; both callers return early when there is none. A source of 800×600 gives
		// side 600, left 100, top 0, so the square is Rect(100, 0, 700, 600).
		int side = Math.min(source.getWidth(), source.getHeight());
		int left = (source.getWidth() - side) / 2, top = (source.getHeight() - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	public Bitmap getResult() {
		if (source == null)
			return null;
		// A new 512×512 bitmap on each call; the centred square is scaled to fill it.
		Bitmap result = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, square(), new Rect(0, 0, 512, 512), paint);
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (source == null)
			return;
		int side = Math.min(getWidth(), getHeight());
		int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
		dst.set(left, top, left + side, top + side);
		canvas.drawBitmap(source, square(), dst, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		// The circle's diameter equals the side of the drawn square, so it touches the square's
		// edges.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, side / 2f, paint);
	}
}

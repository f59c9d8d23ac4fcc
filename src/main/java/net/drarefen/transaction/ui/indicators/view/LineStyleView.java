/*
 * Draws one vertically centred horizontal line across the padded width, 4 dp thick, in the colour
 * given to setColor and black until then.
 */
package net.drarefen.transaction.ui.indicators.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal line drawn in the colour of a chart line or level. Tapping it is left to the
 * click listener (the screens open the colour picker).
 */
public class LineStyleView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineStyleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(0xFF000000);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on each draw, so the line stays centred after a resize.
		float y = getHeight() / 2f;
		canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
	}
}

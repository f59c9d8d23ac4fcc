/*
 * Draws a card shape in three steps. onBoundsChange insets the public bounds by the elevation
 * rounded up, and getPadding reports the same inset so content sits inside the card. draw paints a
 * translucent black shadow shifted down by half the elevation, then the card on top. Alpha and
 * colour filter change only the card paint, never the shadow.
 */
package net.drarefen.common.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import net.drarefen.transaction.R;

/**
 * A rounded rectangle with a soft shadow below it. The shadow takes a margin of the elevation
 * on each side; bounds is the card inside that margin. Colour 0 means the dialog background.
 */
public class RoundedBackground extends Drawable {
	/**
	 * Holds where the card itself is drawn; it stays empty until the first onBoundsChange.
	 */
	public final Rect bounds = new Rect();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float elevation;
	private final float rx;
	private final float ry;

	public RoundedBackground(Resources res, int color, float elevation, float rx, float ry) {
		this.elevation = elevation;
		this.rx = rx;
		this.ry = ry;
		paint.setColor(color != 0 ? color : res.getColor(R.color.background_dialog));
		shadowPaint.setColor(0x30000000);
	}

	@Override
	protected void onBoundsChange(Rect b) {
		// Example: elevation 2.5 gives a margin of 3 pixels on each side, so a 100x60 drawable
		// gets a 94x54 card.
		final int margin = (int) Math.ceil(elevation);
		bounds.set(b.left + margin, b.top + margin, b.right - margin, b.bottom - margin);
	}

	@Override
	public boolean getPadding(Rect padding) {
		final int margin = (int) Math.ceil(elevation);
		padding.set(margin, margin, margin, margin);
		// Zero elevation returns false, telling the view that the drawable adds no padding.
		return margin > 0;
	}

	@Override
	public void draw(Canvas canvas) {
		if (elevation > 0) {
			// The shadow is the card rectangle moved down by half the elevation and drawn first,
			// so the card covers it except for a strip below.
			rect.set(bounds.left, bounds.top + elevation / 2, bounds.right, bounds.bottom + elevation / 2);
			canvas.drawRoundRect(rect, rx, ry, shadowPaint);
		}
		rect.set(bounds);
		canvas.drawRoundRect(rect, rx, ry, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

/*
 * Draws a symbol's bid and ask side by side: the bid ends left of the centre and the ask starts
 * right of it, each colored by its price direction. Each call to invalidate copies the values from
 * the SelectedRecord in the view's tag, and onDraw renders only those copies. One Paint and its
 * colors are static, shared by all instances and set up once.
 */
package net.drarefen.transaction.ui.selected;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.SelectedRecord;

public class SelectedTradeView extends View {
	/**
	 * Density, paint and colors are loaded only while unknownColor is still null, so every later
	 * instance uses the first context's density and typeface.
	 */
	private static float scaledDensity = 0;
	private static final Paint paint = new Paint();
	private static ColorStateList unknownColor = null;
	private static ColorStateList upColor = null;
	private static ColorStateList downColor = null;
	public SelectedTradeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}
	public SelectedTradeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}
	private final double[] bidAsk = new double[2];
	private int bidDirection = 0;
	private int askDirection = 0;
	private int digits = 0;
	/**
	 * Direction 1 selects the down color, 0 the up color and any other value the unknown color,
	 * each resolved for the view's current drawable state.
	 */
	private void setTextColor(int direction) {
		switch(direction) {
		case 1:
			paint.setColor(downColor.getColorForState(getDrawableState(), downColor.getDefaultColor()));
			break;
		case 0:
			paint.setColor(upColor.getColorForState(getDrawableState(), upColor.getDefaultColor()));
			break;
		default:
			paint.setColor(unknownColor.getColorForState(getDrawableState(), unknownColor.getDefaultColor()));
			break;
		}
	}
	private void setupUI(Context context) {
		Resources resources = context.getResources();
		if (unknownColor == null) {
			scaledDensity = resources.getDisplayMetrics().scaledDensity;
			paint.setAntiAlias(true);
			paint.setTypeface(FontLoader.getTypeface(1, context));
			unknownColor = resources.getColorStateList(R.color.symbol_color_unknown);
			upColor = resources.getColorStateList(R.color.symbol_color_up);
			downColor = resources.getColorStateList(R.color.symbol_color_down);
		}
	}
	/**
	 * Lays out up to three price parts: parts[0] at a small size, parts[1] large, and parts[2]
	 * smaller and raised. The total width places the left column so that it ends margin before the
	 * centre. For example, width 400, margin 32 and total 150 give baseX = 200 - 32 - 150 = 18,
	 * and the right column starts at 200 + 32 = 232.
	 */
	protected void drawPriceColumn(Canvas canvas, float margin, boolean right,
			float baseY, String[] parts, int length) {
		// null price check
		if (parts[0] == null) {
			return;
		}
		// values
		float baseX = 0;
		float price = 0;
		float spread = 0;
		// spread size
		paint.setTextSize(25 * scaledDensity);
		if (parts[1] != null) {
			spread = paint.measureText(parts[1]);
		}
		// Top of the large text, since ascent is negative; it is used later to raise parts[2] to
		// that top.
		final float spreadBase = baseY + paint.ascent();
		// price size
		paint.setTextSize(17 * scaledDensity);
		price = paint.measureText(parts[0]);
		float spreadMargin = 2 * scaledDensity;
		float total = spread + price + spreadMargin;
		// depth size
		float depthMargin = 2 * scaledDensity;
		if (length > 2 && parts[2] != null) {
			total += paint.measureText(parts[2]) + depthMargin;
		}
		baseX = right ? (margin + getMeasuredWidth() / 2) : (getMeasuredWidth() / 2 - margin - total);
		// draw
		canvas.drawText(parts[0], baseX, baseY, paint);
		baseX += paint.measureText(parts[0]) + spreadMargin;
		paint.setTextSize(25 * scaledDensity);
		if (parts[1] != null) {
			canvas.drawText(parts[1], baseX, baseY, paint);
			baseX += paint.measureText(parts[1]) + depthMargin;
		}
		if (length > 2) {
			paint.setTextSize(15 * scaledDensity);
			canvas.drawText(parts[2], baseX, spreadBase - paint.ascent() + depthMargin, paint);
		}
	}
	@Override
	public void invalidate() {
		// Copies the record's values before scheduling the redraw. With no tag, or a tag of
		// another type, no redraw is scheduled.
		try {
			SelectedRecord record = (SelectedRecord)getTag();
			if (record == null)
				return;
			bidAsk[0] = record.getBid();
			bidAsk[1] = record.getAsk();
			digits = record.digits;
			bidDirection = record.getDirectionBid();
			askDirection = record.getDirectionAsk();
		} catch(ClassCastException e) {
			return;
		}
		super.invalidate();
	}
	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		final String[] parts = new String[3];
		// size
		paint.setTextSize(25 * scaledDensity);
		// Centres the large text vertically: a height of 100 and an ascent of -40 give a baseline
		// of 70.
		float baseY = (getMeasuredHeight() - paint.ascent()) / 2;
		// A zero price counts as absent and its column is skipped. The same parts array is
		// refilled for the bid after the ask is drawn.
		if (bidAsk[1] != 0.0) {
			int length = NumberFormatter.splitPrice(bidAsk[1], digits, parts);
			if (length > 0) {
				setTextColor(askDirection);
				drawPriceColumn(canvas, 16 * scaledDensity, true, baseY, parts, length);
			}
		}
		if (bidAsk[0] != 0.0) {
			int length = NumberFormatter.splitPrice(bidAsk[0], digits, parts);
			if (length > 0) {
				setTextColor(bidDirection);
				drawPriceColumn(canvas, 16 * scaledDensity, false, baseY, parts, length);
			}
		}
	};
}

/*
 * Draws a fixed table of 32 colours as an 8-column grid and turns a tap into a colour choice.
 * onMeasure asks for 40 dp cells and derives the height from the granted width, and onDraw and
 * onTouchEvent split the actual size into the same grid, so a tap maps to the swatch drawn under
 * it. The current colour, set from outside or by a tap, is framed.
 */
package net.drarefen.transaction.ui.indicators.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour swatches. Tapping one reports its colour to the listener; the current colour
 * is framed.
 */
public class ColorsPallet extends View {
	public interface ColorSelectListener {
		void onColorSelected(int color);
	}

	private static final int COLUMNS = 8;
	private static final int[] COLORS = {
		0xFF000000, 0xFF404040, 0xFF808080, 0xFFC0C0C0, 0xFFFFFFFF, 0xFF800000, 0xFFFF0000, 0xFFFF8080,
		0xFF804000, 0xFFFF8000, 0xFFFFC080, 0xFF808000, 0xFFFFFF00, 0xFFFFFF80, 0xFF008000, 0xFF00FF00,
		0xFF80FF80, 0xFF008080, 0xFF00FFFF, 0xFF80FFFF, 0xFF000080, 0xFF0000FF, 0xFF0C8DFF, 0xFF8080FF,
		0xFF800080, 0xFFFF00FF, 0xFFFF80FF, 0xFF4B0082, 0xFFFF1493, 0xFFDAA520, 0xFF2E8B57, 0xFF4682B4
	};

	private final Paint paint = new Paint();
	private int currentColor;
	private ColorSelectListener listener;

	public ColorsPallet(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setCurrentColor(int color) {
		currentColor = color;
		invalidate();
	}

	public void setOnColorSelectedListener(ColorSelectListener listener) {
		this.listener = listener;
	}

	private int rows() {
		// Ceiling division: 32 colours in 8 columns give 4 rows; 33 would give 5.
		return (COLORS.length + COLUMNS - 1) / COLUMNS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cell = (int) (40 * getResources().getDisplayMetrics().density);
		int width = resolveSize(cell * COLUMNS, widthMeasureSpec);
		// Height follows the resolved width; for example 320 px wide gives 40 px cells and 160 px
		// for 4 rows.
		setMeasuredDimension(width, resolveSize(width / COLUMNS * rows(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / (float) COLUMNS, h = getHeight() / (float) rows();
		for (int i = 0; i < COLORS.length; i++) {
			float x = (i % COLUMNS) * w, y = (i / COLUMNS) * h;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLORS[i]);
			canvas.drawRect(x + 2, y + 2, x + w - 2, y + h - 2, paint);
			if (COLORS[i] == currentColor) {
				paint.setStyle(Paint.Style.STROKE);
				// The frame takes another colour when the swatch equals the usual frame colour, so
				// it stays visible.
				paint.setColor(COLORS[i] == 0xFF000000 ? 0xFF808080 : 0xFF000000);
				canvas.drawRect(x + 2, y + 2, x + w - 2, y + h - 2, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int column = (int) (event.getX() * COLUMNS / getWidth()), row = (int) (event.getY() * rows() / getHeight());
			int i = row * COLUMNS + column;
			// The column check rejects x beyond the width, which would otherwise wrap into the
			// next row's index; empty cells of a short last row select nothing.
			if (column >= 0 && column < COLUMNS && i >= 0 && i < COLORS.length) {
				setCurrentColor(COLORS[i]);
				performClick();
				if (listener != null)
					listener.onColorSelected(COLORS[i]);
			}
		}
		// Every event is consumed so the view keeps receiving the gesture up to ACTION_UP.
		return true;
	}
}

/*
 * Holds up to LENGTH entered characters and draws one dot per slot, filled when a character is
 * entered and outlined when the slot is empty. Callers add with appendChar, remove with deleteLast
 * and wipe with clearCode. count is the number of characters held and always stays between 0 and
 * LENGTH.
 */
package net.drarefen.transaction.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Row of dots for a PIN of LENGTH digits: a filled dot for each digit entered. When the last
 * digit is entered the listener gets the code.
 */
public class PassDots extends View {
	public interface PassDotsListener {
		void onFilled(char[] code);
	}

	public static final int LENGTH = 4;

	/**
	 * Unused slots hold '\0', because clearCode and deleteLast overwrite characters rather than
	 * only lowering count.
	 */
	private final char[] code = new char[LENGTH];
	private int count = 0;
	private PassDotsListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public PassDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(2 * density);
	}

	public void setOnFilledListener(PassDotsListener listener) {
		this.listener = listener;
	}

	public void clearCode() {
		Arrays.fill(code, '\0');
		count = 0;
		invalidate();
	}

	/**
	 * Returns false when the code is already full.
	 */
	public boolean appendChar(char ch) {
		if (count >= LENGTH)
			return false;
		code[count++] = ch;
		invalidate();
		if (count == LENGTH && listener != null)
			listener.onFilled(Arrays.copyOf(code, LENGTH));
		return true;
	}

	/**
	 * Returns false when the code is empty.
	 */
	public boolean deleteLast() {
		if (count == 0)
			return false;
		code[--count] = '\0';
		invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot gets a 32 dp cell, so four dots want 128 dp of width and 32 dp plus padding in
		// height.
		int height = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize((int) (LENGTH * 32 * density), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = 32 * density;
		float radius = 8 * density;
		// Centres the row of dots. With width 200 px, density 1 and a 32 px step, the first dot
		// sits at (200 - 128) / 2 + 16 = 52 px.
		float left = (getWidth() - step * LENGTH) / 2f + step / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < LENGTH; i++) {
			paint.setStyle(i < count ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(left + i * step, cy, radius, paint);
		}
	}
}

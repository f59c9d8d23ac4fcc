/*
 * Draws a four-segment password strength meter. setPassword or evaluateStrength grades the text
 * into one of four levels, and dispatchDraw colors that many segments plus one from the left: red
 * for the two lowest levels, yellow for the third and green for the top, with the rest gray. The
 * colors and the screen density are static, loaded by the first instance and shared by all. The
 * Paint and the rectangle are static as well, so every instance reuses them while drawing.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;

public class PasswordWidget extends View {
	private int strength = 0;
	/**
	 * -1 marks a color not yet loaded; init reloads all four colors if any of them still holds it.
	 */
	private static int grayColor = -1;
	private static int redColor = -1;
	private static int greenColor = -1;
	private static int yellowColor = -1;
	private int segmentColor;
	/**
	 * Negative until the first instance reads the display density.
	 */
	private static float density = -1;

	private static Paint paint = new Paint();
	private static RectF rect = new RectF();

	public PasswordWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PasswordWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Context context = getContext();
		if(context == null) {
			return;
		}

		Resources resources = context.getResources();
		if(resources == null) {
			return;
		}

		if(density < 0.0f) {
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			if(displayMetrics == null) {
				return;
			}
			density = displayMetrics.density;
		}

		if(redColor == -1 || grayColor == -1 || greenColor == -1 || yellowColor == -1) {
			redColor = resources.getColor(R.color.indicator_red);
			grayColor = resources.getColor(R.color.indicator_gray);
			greenColor = resources.getColor(R.color.indicator_green);
			yellowColor = resources.getColor(R.color.order_close_to_open_pressed);
		}

	}

	public void setPassword(String password) {
		// Uses 5 as the minimum length for the two upper levels.
		evaluateStrength(password, 5);
	}

	/**
	 * Under 3 characters gives level 0, under length gives 1, long enough without mixed characters
	 * gives 2, otherwise 3. With length 5, "abc" is 1, and "abcdef" is 2 or 3 depending on
	 * NumberFormatter.hasMixedCharacters. A null password keeps the previous level.
	 */
	public void evaluateStrength(String password, int length) {
		if (password==null) {
			return;
		}
		
		if (password.length()<3) {
			strength = 0;
		} else if (password.length()<length) {
			strength = 1;
		} else if (!NumberFormatter.hasMixedCharacters(password)) {
			strength = 2;
		} else {
			strength = 3;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		int segments = 0;
		// Each segment is a quarter of the width less 3 dp, with 4 dp between segments. On a
		// 400-pixel view at density 2, segments are 94 pixels wide and 8 apart.
		float width = ((getMeasuredWidth() / 4.0f) - (density * 3));
		float delta = density * 4;
		switch (strength) {
			case 0:
				segmentColor = redColor;
				segments = 1;
			break;
			case 1:
				segmentColor = redColor;
				segments = 2;
			break;
			case 2:
				segmentColor = yellowColor;
				segments = 3;
			break;
			case 3:
				segmentColor = greenColor;
				segments = 4;
			break;
		}

		rect.top = 0;
		rect.bottom = getMeasuredHeight();
		
		rect.left = 0;
		rect.right = width;

		// Segment i takes the level color when segments exceeds i, so the colored segments are
		// counted from the left.
		if(0 < segments) {
			paint.setColor(segmentColor);
		} else {
			paint.setColor(grayColor);
		}
		canvas.drawRect(rect, paint);

		rect.left += width + delta;
		rect.right += width + delta;
		if(1 < segments) {
			paint.setColor(segmentColor);
		} else {
			paint.setColor(grayColor);
		}
		canvas.drawRect(rect, paint);

		rect.left += width + delta;
		rect.right += width + delta;
		if(2 < segments) {
			paint.setColor(segmentColor);
		} else {
			paint.setColor(grayColor);
		}
		canvas.drawRect(rect, paint);

		rect.left += width + delta;
		rect.right += getMeasuredWidth();
		if(3 < segments) {
			paint.setColor(segmentColor);
		} else {
			paint.setColor(grayColor);
		}
		canvas.drawRect(rect, paint);
	}

}

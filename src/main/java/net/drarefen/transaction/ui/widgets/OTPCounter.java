/*
 * Draws a square view with a progress arc and the current code centred in it. The caller drives it
 * through setProgress with a value from 0 to 1000. When a value is higher than the previous one,
 * the period is taken as restarted and reset fetches the next code before the repaint. Until reset
 * runs once, code is empty and only the arc is drawn.
 */
package net.drarefen.transaction.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import net.drarefen.transaction.terminal.AccountsBase;

/**
 * One-time password generator widget: shows the current code of AccountsBase.accountsOTPGet and
 * an arc of the time left in its 30-second period (progress 1000 = a whole period left). The code
 * is read again when the period starts over.
 */
public class OTPCounter extends View {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arc = new RectF();
	private final float density;
	private float progress = 1000;
	private String code = "";

	public OTPCounter(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(32 * density);
		arcPaint.setColor(Color.rgb(0x29, 0x79, 0xff));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(4 * density);
	}

	/**
	 * Reads the current code again.
	 */
	public void reset() {
		// Zero-padded to six digits, so 4217 shows as 004217. The ROOT locale keeps the digits
		// ASCII whatever the device language.
		code = String.format(Locale.ROOT, "%06d", AccountsBase.getInstance().accountsOTPGet());
		invalidate();
	}

	public void setProgress(float progress) {
		// Progress falls within a period, so only a rise marks a new one: 12 followed by 998
		// triggers reset.
		if (progress > this.progress)
			reset();
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 160 dp on each side; resolveSize still applies exact or at-most limits from the
		// parent.
		int size = (int) (160 * density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is inset by the 4 dp stroke width so the stroke, which is centred on the
		// circle, stays inside the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - 4 * density;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Starts at the top (-90 degrees) and sweeps clockwise: progress 500 draws half a circle
		// and 0 draws nothing.
		canvas.drawArc(arc, -90, 360 * progress / 1000f, false, arcPaint);
		// Shifting by half of descent plus ascent centres the text vertically on cy instead of
		// putting its baseline there.
		canvas.drawText(code, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}

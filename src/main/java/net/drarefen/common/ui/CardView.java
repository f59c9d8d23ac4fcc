/*
 * A FrameLayout card that draws its own rounded, shadowed background and, on touch, an expanding
 * circular ripple clipped to the card. Touch events, both intercepted and handled, start the
 * ripple on press and mark it released on any other action or on a move outside the bounds. Each
 * draw grows the radius with the frame count and reposts an invalidate after 10 ms while rippling.
 * Once released, the ripple advances four times faster and is reset when the circle covers the
 * background corners. While a finger is down the view also fades toward 0.4 alpha, and resetRipple
 * restores full alpha.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import net.drarefen.transaction.R;

public class CardView extends FrameLayout {
	private int cardColor;
	private float elevation        = 2;
	private float cornerRadius     = 0;
	private int rippleDuration     = 400;     // ms
	private int rippleAlpha        = 128;     // [0..255]
	private int rippleColor;
	private float rippleMaxRadius  = 0;       // set to the biggest view dimension when a ripple starts

	private Paint paint;
	private Handler handler;
	
	/**
	 * The RoundedBackground currently painted, if any; setBackgroundDrawable keeps it in sync, and
	 * it drives clipping and the coverage test.
	 */
	private RoundedBackground shadowDrawable;
	/**
	 * While true, draw paints the circle and schedules the next frame.
	 */
	private boolean rippling       = false;
	/**
	 * Set on lift or on a move out of bounds; it speeds the ripple up and allows it to be reset.
	 */
	private boolean released       = false;
	/**
	 * Frame counter from which draw derives the radius.
	 */
	private int rippleFrames       = 0;
	private float touchX           = -1;
	private float touchY           = -1;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Reposted from draw while rippling, which keeps frames coming without a separate animator.
	 */
	private final Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
	private boolean touching = false;

	public CardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	//region ripple control
	private boolean isCoveringBounds(float rippleRadius) {
		// Starts true, so with no background bounds a released ripple ends on the next frame.
		// Otherwise it compares the squared distance from the touch point to each of the four
		// corner combinations against the squared radius, avoiding square roots.
		boolean coveringBounds = true;
		if ((shadowDrawable != null) && (shadowDrawable.bounds != null)) {
			float nw = shadowDrawable.bounds.left;
			float ne = shadowDrawable.bounds.right;
			float sw = shadowDrawable.bounds.bottom;
			float se = shadowDrawable.bounds.top;
			float diffX = touchX;
			float diffY = touchY;
			float distR = rippleRadius * rippleRadius;
			
			coveringBounds &= (((nw - diffX) * (nw - diffX) + (se - diffY) * (se - diffY)) < distR);
			coveringBounds &= (((ne - diffX) * (ne - diffX) + (sw - diffY) * (sw - diffY)) < distR);
			coveringBounds &= (((nw - diffX) * (nw - diffX) + (sw - diffY) * (sw - diffY)) < distR);
			coveringBounds &= (((ne - diffX) * (ne - diffX) + (se - diffY) * (se - diffY)) < distR);
		}
		return coveringBounds;
	}

	private boolean isOutsideBounds(float x, float y) {
		// With a background whose bounds are non-empty, containment in those bounds decides.
		// Otherwise the view's own width and height decide.
		boolean outside = (shadowDrawable == null) || shadowDrawable.bounds.isEmpty();
		if (outside)
			outside = ((x < 0) || (x > getWidth()) || (y < 0) || (y > getHeight()));
		else
			outside |= !shadowDrawable.bounds.contains((int) x, (int) y);
		return outside;
	}

	private void startRipple(float x, float y) {
		// The radius scales from the larger view side, cached by onSizeChanged.
		rippleMaxRadius = Math.max(viewWidth, viewHeight);
		touchX = x;
		touchY = y;
		rippling = true;
		released = false;
		invalidate();
	}

	private void handleTouch(MotionEvent event) {
		switch (event.getAction()) {
			default: {
				// Any action other than down or move, such as up or cancel, releases the ripple.
				if (!released) {
					released = true;
				}
			}	break;
			case MotionEvent.ACTION_DOWN: {
				touching = true;
				startRipple(event.getX(), event.getY());
			}	break;
			case MotionEvent.ACTION_MOVE: {
				// read the position and decide to cancel the ripple...
				if (isOutsideBounds(event.getX(), event.getY()) && !released) {
					released = true;
				}
			}	break;
		}
	}

	private void resetRipple() {
		touching = false;
		// Restores the alpha that draw lowered while the finger was down.
		setAlpha(1);
		rippling = false;
		rippleFrames = 0;
		invalidate();
	}
	//endregion

	private void init(Context context, AttributeSet attr) {
		float radius = 0;

		if (attr != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.CardView);
			// Attributes are read by styleable index. Without an AttributeSet the field defaults
			// stay and the corner radius stays 0.
			cardColor      = typedArray.getColor(2, cardColor);
			radius         = typedArray.getDimension(5, 2);
			elevation      = typedArray.getDimension(4, elevation);
			cornerRadius   = typedArray.getDimension(3, cornerRadius);
			rippleColor    = typedArray.getColor(15, cardColor);
			rippleAlpha    = typedArray.getColor(14, rippleAlpha);
			rippleDuration = typedArray.getColor(16, rippleDuration);
			typedArray.recycle();
		}

		// Handler on the creating thread's looper, used to post the ripple redraws.
		handler = new Handler();
		
		paint = new Paint();
		paint.setAlpha(rippleAlpha);
		paint.setColor(rippleColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		setClickable(true);
		setFocusable(true);
		// FrameLayout skips drawing by default; clearing that flag lets the ripple be painted.
		setWillNotDraw(false);
		// A background given in the layout wins. Otherwise the rounded shadow background is
		// created and recorded in shadowDrawable.
		if (getBackground() == null)
			setBackgroundDrawable(shadowDrawable = new RoundedBackground(getResources(), cardColor, elevation, radius, radius));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (touching && (getAlpha() > 0.4f))
			setAlpha(getAlpha() - 0.05f);

		// Radius is linear in elapsed time at 10 ms per frame. With rippleDuration 400 and a
		// 300-pixel maximum, frame 20 gives 300 * 200 / 400 = 150.
		float radius = rippleMaxRadius * ((10f * rippleFrames) / rippleDuration);
		// advance the ripple
		int framesToAdvance = released ? 4 : 1;
		if (isCoveringBounds(radius) && released) {
			resetRipple();
		}

		if (rippling) {
			// Schedules the next frame; the chain stops once resetRipple clears rippling.
			handler.postDelayed(invalidateRunnable, 10);
			// 1. clip to the card bounds...
			if ((shadowDrawable != null) && !shadowDrawable.bounds.isEmpty()) {
				canvas.clipRect(shadowDrawable.bounds);
			} else
				canvas.clipRect(0, 0, getWidth(), getHeight());
			// 2. paint the circle...
			canvas.drawCircle(touchX, touchY, radius, paint);
			// 3. finally, increase the time
			if (paint.getAlpha() > 0.4f)
				paint.setAlpha((int) (rippleAlpha - 0.05f));
			rippleFrames += framesToAdvance;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// Cached for startRipple, which needs the larger side.
		this.viewWidth = w;
		this.viewHeight = h;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		handleTouch(event);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleTouch(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		// shadowDrawable points at the current background only when that background is a
		// RoundedBackground, so clipping never uses a replaced drawable.
		if (background instanceof RoundedBackground)
			shadowDrawable = (RoundedBackground) background;
		else
			shadowDrawable = null;
		super.setBackgroundDrawable(background);
	}
}

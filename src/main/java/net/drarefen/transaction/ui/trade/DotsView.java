/*
 * Draws a dotted horizontal line of small filled circles along the bottom edge of the view, in the
 * list divider colour, spaced 8dp apart with a 2.5dp diameter.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.drarefen.transaction.R;

import unnamed.DeviceUtils;

public class DotsView extends View
{
    private final Paint paint = new Paint();
    private final RectF bounds = new RectF();
    public DotsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }
    public DotsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaint();
    }
    private void initPaint()
    {
        // The colour is set once at construction; without Resources the paint keeps its default
        // settings.
        Resources resources = getResources();
        if(resources == null)
            return;
        paint.setColor(resources.getColor(R.color.color_list_divider));
        paint.setAntiAlias(true);
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        // draw dotted horizontal line
        int dotDistance = (int)DeviceUtils.
            dpToPx(8, getResources());
        float dotDiameter = DeviceUtils.
            dpToPx(2.5f, getResources());
        // Integer division counts whole steps only, so a 100px wide view with 8px spacing gets 12
        // dots.
        int dotCount = getWidth() / dotDistance;
        // dots sit on the bottom edge, each ending at a multiple of the distance
        bounds.bottom = getHeight();
        bounds.top = bounds.bottom - dotDiameter;
        for(int i = 0; i < dotCount; ++i) {
            // Dot i spans from i times the distance minus the diameter up to i times the distance.
            // With 8px spacing and a 2.5px dot, dot 0 covers -2.5 to 0 and dot 1 covers 5.5 to 8.
            bounds.left = i * dotDistance - dotDiameter;
            bounds.right = i * dotDistance;
            canvas.drawOval(bounds, paint);
        }
    }
}

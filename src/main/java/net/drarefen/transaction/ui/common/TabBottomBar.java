/*
 * Replaces the flat tab underline with a raised-cosine bump centered under the selected tab. The
 * bump shape is precomputed once per process into waveTable, one height value per pixel column,
 * with sizes scaled by DeviceUtils.getDensity(). Drawing fills the bump with white lines and then
 * traces its outline in underlineColor.
 */
package net.drarefen.transaction.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.DeviceUtils;

public class TabBottomBar extends TabBar
{
    private static final float waveWidth  = 5.0f * DeviceUtils.getDensity();
    private static final float waveSize   = 18.0f * DeviceUtils.getDensity();
    private static final float angleStep  = (float) ((Math.PI * 2) / waveSize);
    private static final float[] waveTable;

    static
    {
        waveTable = new float[(int) waveSize];
        for (int cursor = 0; cursor < waveTable.length-1; cursor++)
        {
            // The heights rise from 0 to the full waveWidth and fall back; at a density of 2 the
            // table has 36 entries, entry 9 is 5 * (1 + cos(-π/2)) = 5 and entry 18 is 5 * (1 +
            // cos 0) = 10.
            waveTable[cursor] = (float) (waveWidth / 2.0f * (1.0f + Math.cos((Math.PI * -1.0) + angleStep * cursor)));
        }
    }

    public TabBottomBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TabBottomBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawIndicator(Canvas canvas, Paint paint)
    {
        int selectedColor = Color.WHITE;
        int left = 0;
        for (int i = 0; i < getSelected(); i++)
        {
            View child = getChildAt(i);
            left += child.getWidth();
        }
        View selectedChild = getChildAt(getSelected());
        if (selectedChild == null)
        {
            return;
        }
        // Centers the bump on the selected child; for example, left 240, width 120 and waveSize 36
        // give offset 240 + 42 = 282.
        int offset = (int) (left + (selectedChild.getMeasuredWidth() - waveSize) / 2.0f);
        paint.setColor(selectedColor);
        paint.setStrokeWidth(DeviceUtils.getDensity());
        // Each pass joins a point to its mirror across the bump in white, which fills the area
        // under the curve; the fill ignores selectedColor.
        for (int cursor = 0; cursor < waveTable.length; cursor++) 
        {
            canvas.drawLine(offset + cursor,
                            getMeasuredHeight() - waveTable[cursor],
                            offset + (waveTable.length-1) - cursor,
                            getMeasuredHeight() - waveTable[(waveTable.length-1) - cursor],
                            paint);
        }
        paint.setColor(underlineColor);
        paint.setAntiAlias(true);
        // Joins neighboring table points in underlineColor with anti-aliasing to trace a smooth
        // outline over the white fill.
        for (int i = 1; i < waveTable.length; i++) 
        {
            canvas.drawLine(offset + i - 1,
                            getMeasuredHeight() - waveTable[i-1],
                            offset + i - 0,
                            getMeasuredHeight() - waveTable[i-0],
                            paint);
        }
    }

    @Override
    protected void initStyle()
    {
        super.initStyle();
    }
}

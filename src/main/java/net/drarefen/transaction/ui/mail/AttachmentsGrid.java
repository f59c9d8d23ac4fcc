/*
 * Lays out children as a grid of equal square tiles, row by row in child order, with the column
 * count read from the AttachmentsGrid styleable. onMeasure sizes each child to a square cell and
 * sets its own height from the row count. onLayout then places the children using those measured
 * sizes, so it relies on the measure pass having run first.
 */
package net.drarefen.transaction.ui.mail;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.drarefen.transaction.R;

import unnamed.DeviceUtils;

public class AttachmentsGrid extends ViewGroup {
    static final int GRID_SPACING = (int) DeviceUtils.dpToPx(8.0F);
    /**
     * Must be at least 1, since both passes divide the width by it.
     */
    private int columns = 1;

    public AttachmentsGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentsGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readStyle(context, attrs);
    }

    private void readStyle(Context context, AttributeSet attrs) {
        if (context == null || attrs == null)
            return;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AttachmentsGrid);
        // Reads the first attribute of the styleable and keeps 1 when it is absent; recycle
        // returns the pooled array.
        columns = typedArray.getInteger(0, columns);
        typedArray.recycle();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The stride per column is the full width divided by the column count. For example, with
        // an 8 px spacing, a 328 px width and 3 columns, the stride is 109, so column 2 starts at
        // 8 + 218 = 226 and, with the 98 px tile from onMeasure, ends at 324.
        int aCellSize = getMeasuredWidth() / columns;

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            if (child == null)
                continue;

            // Rows use the same stride vertically and add no top spacing.
            int aLeft = GRID_SPACING + (i % columns) * aCellSize, aTop = (i / columns) * aCellSize;
            child.layout(aLeft, aTop, aLeft + child.getMeasuredWidth(), aTop + child.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first call only sets the measured width from the parent's spec, so the cell size
        // can be derived from it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With a 328 px width, 8 px spacing and 3 columns, each child gets (320 / 3) - 8 = 98 px
        // square.
        int w = getMeasuredWidth(), aCellSize = (w - GRID_SPACING) / columns - GRID_SPACING;

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child == null)
                continue;

            child.measure(MeasureSpec.makeMeasureSpec(aCellSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(aCellSize, MeasureSpec.EXACTLY));
        }

        // The height reserves one layout stride per row of columns. For
        // example, 5 children in 3 columns give 2 rows.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((w / columns) * ((getChildCount() + columns - 1) / columns), MeasureSpec.EXACTLY));
    }
}

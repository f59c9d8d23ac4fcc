/*
 * A horizontal tab strip whose child views are the tabs: a click on a child selects it, marks it
 * selected, and reports it to the listener set by setOnItemSelected. After the children are drawn,
 * a 2dp bar in the selected color is painted under the selected child. Colors are loaded in
 * initStyle, which also selects index 0 during construction.
 */
package net.drarefen.transaction.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import net.drarefen.transaction.R;

import unnamed.DeviceUtils;

public class TabBar extends LinearLayout implements View.OnClickListener 
{
    protected int selectedColor;

    protected int underlineColor;

    /**
     * -1 until initStyle selects 0; it stays -1 if the context, resources or metrics are missing.
     */
    private int selectedIndex;

    private OnClickListener itemSelectedListener;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedIndex = -1;
        selectedColor = -1;
        underlineColor = -1;
        initStyle();
    }

    public TabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedIndex = -1;
        selectedColor = -1;
        underlineColor = -1;
        initStyle();
    }

    protected void drawIndicator(Canvas canvas, Paint paint)
    {
        if (canvas == null || paint == null)
        {
            return;
        }
        int left = 0;
        // The x position is the sum of the widths of all earlier children; for example, with three
        // 120px tabs and index 2, the bar spans from 240 to 360.
        for (int i = 0; i < selectedIndex; i++)
        {
            View view = getChildAt(i);
            if (view != null)
            {
                left += view.getWidth();
            }
        }
        // ViewGroup.getChildAt returns null for an index out of range, including -1, so nothing is
        // drawn in that case.
        View selectedFrame = getChildAt(selectedIndex);
        if (selectedFrame != null) 
        {
            paint.setColor(selectedColor);
            float ymax = getMeasuredHeight();
            canvas.drawRect(left, ymax - DeviceUtils.dpToPx(2), left + selectedFrame.getWidth(), ymax, paint);
        }
    }

    protected void initStyle()
    {
        Context context = getContext();
        if (context == null)
        {
            return;
        }
        Resources resources = context.getResources();
        if (resources == null)
        {
            return;
        }
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics == null)
        {
            return;
        }
        selectedColor  = resources.getColor(R.color.tabbar_selected);
        int frameColor = resources.getColor(R.color.tabbar_separator);
        underlineColor = resources.getColor(R.color.tabbar_underline);
        // Runs during construction when there are no children yet, so it only moves the index from
        // -1 to 0 and notifies no one.
        setSelected(0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) 
    {
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        // Skips the indicator when the index points past the existing children.
        if (selectedIndex >= getChildCount())
        {
            return;
        }
        drawIndicator(canvas, paint);
    }

    public int getSelected() 
    {
        return selectedIndex;
    }

    @Override
    public void onClick(View view) 
    {
        int i = indexOfChild(view);
        // indexOfChild returns -1 for a view that is not a child; clicking the already selected
        // tab does not re-notify the listener.
        if (selectedIndex != i)
        {
            setSelected(i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) 
        {
            View view = getChildAt(i);
            if (view != null)
            {
                // Re-applied at every layout so children added after a selection also get the
                // selected state and the click handler.
                view.setSelected(i == selectedIndex);
                view.setOnClickListener(this);
            }
        }
    }

    /* 
     * Ignored; tab selection is reported through setOnItemSelected.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) { }

    public void setOnItemSelected(OnClickListener listener)
    {
        itemSelectedListener = listener;
    }

    public void setSelected(int position) 
    {
        // A repeated position returns early, so the listener fires only on a real change.
        if (selectedIndex == position)
        {
            return;
        }
        selectedIndex = position;
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if (child != null)
            {
                child.setSelected(i == selectedIndex);
                // Only the newly selected child is reported; an index with no child still updates
                // the field but notifies no one.
                if (itemSelectedListener != null && i == selectedIndex) itemSelectedListener.onClick(child);
            }
        }
        invalidate();
    }
}

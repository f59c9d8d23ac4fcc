/*
 * Sizes a list to fit its rows, for use inside a popup. measureContentWidth and
 * measureContentHeight both walk every adapter row and measure it with no size limit. Width is the
 * widest row plus the width of any R.id.check child. Height is the sum of the rows plus one
 * divider between each pair of rows. onMeasure adds padding to both, caps the height at the root
 * view's height (or the display height before layout) and forces the result with EXACTLY specs.
 * Without a window manager, or when measuring throws a null or illegal-state error, the view
 * reports a size of 0x0.
 */
package net.drarefen.transaction.ui.common.WrappedPopup;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.drarefen.tools.DisplayUtils;
import net.drarefen.transaction.R;

/**
 * Custom list view that sets its width to the max width of items within it
 * as well as reporting total content height
 */
public class ListViewWrap extends ListView
{
    /**
     * Reused buffer that onMeasure fills with the display size on each pass, so no new Point is
     * allocated per measure.
     */
    private Point size = new Point();

    public ListViewWrap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListViewWrap(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int measureContentHeight()
    {
        ListAdapter adapter = this.getAdapter();
        if (adapter == null)
            return 0;

        int totalHeight = 0;

        // One row view is passed back to the adapter as convertView on each iteration, so the
        // adapter can recycle a single view instead of inflating one per row.
        View view = null;

        for (int i = 0; i < adapter.getCount(); i++)
        {
            view = adapter.getView(i, view, this);

            if (view != null)
            {
                // Forcing wrap-content on both axes makes the unbounded measure below return each
                // row's natural size.
                if (view instanceof ViewGroup)
                {
                    ((ViewGroup) view).setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalHeight += view.getMeasuredHeight();
            }
        }

        // There are n-1 dividers for n rows, and none for an empty adapter. For example, 5 rows of
        // 48 px with a 1 px divider give 240 + 4 = 244.
        int dividers = Math.max(adapter.getCount() - 1, 0);
        totalHeight += dividers * getDividerHeight();
        return totalHeight;
    }

    public int measureContentWidth()
    {
        ListAdapter adapter = this.getAdapter();
        if (adapter == null)
            return 0;

        int maxWidth = 0;
        View view = null;

        for (int i = 0; i < adapter.getCount(); i++)
        {
            view = adapter.getView(i, view, this);

            if (view != null)
            {
                if (view instanceof ViewGroup)
                {
                    ((ViewGroup) view).setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int measuredWidth = view.getMeasuredWidth();

                // The check mark's width is added on top of the row's width, so the widest row
                // still fits when its check is visible. A measure spec of 0 is UNSPECIFIED with
                // size 0, so the check is also measured without a limit.
                View checkImage = view.findViewById(R.id.check);
                if (checkImage != null)
                {
                    checkImage.measure(0, 0);
                    measuredWidth += checkImage.getMeasuredWidth();
                }

                if (measuredWidth > maxWidth)
                    maxWidth = measuredWidth;
            }
        }

        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            WindowManager wm = DisplayUtils.getWindowManager(getContext());
            if (wm != null)
            {
                wm.getDefaultDisplay().getSize(size);

                View parent = this.getRootView();

                int width = measureContentWidth() + getPaddingLeft() + getPaddingRight();
                int height;

                // Before the window is laid out the root height is 0, so the display height minus
                // vertical padding is used instead.
                if (parent != null && parent.getHeight() > 0)
                    height = parent.getHeight();
                else
                    height = size.y - getPaddingTop() - getPaddingBottom();

                // The content height wins only when it is smaller. For example, 900 px of rows
                // with 8 + 8 padding against a 600 px root gives min(916, 600) = 600, and the list
                // scrolls.
                height = Math.min(measureContentHeight() + getPaddingTop() + getPaddingBottom(), height);

                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            } else
                setMeasuredDimension(0, 0);
        }
        catch (NullPointerException | IllegalStateException e)
        {
            setMeasuredDimension(0, 0);
        }
    }
}

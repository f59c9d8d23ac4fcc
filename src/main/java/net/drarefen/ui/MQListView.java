/*
 * A ListView that turns off footer dividers, installs a shared recycler listener, and keeps focus
 * on the same view across size changes. The recycler listener drops focus and hides the soft
 * keyboard for focused rows moving to the scrap heap. An IndexOutOfBoundsException while drawing
 * is swallowed. During accessibility setup the same exception is rethrown, wrapped with the view's
 * resource name and the innermost adapter class.
 */
package net.drarefen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MQListView extends ListView {

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        try {
            super.onInitializeAccessibilityNodeInfo(info);
        } catch (IndexOutOfBoundsException e) {
            final String viewId = describeViewId();
            final String adapter = describeAdapter();
            // The original exception is kept as the cause, so its stack trace survives inside the
            // richer message.
            throw new RuntimeException("Error in list view: \"" + viewId + "\" with adapter: \"" + adapter + "\"", e);
        }
    }

    private String describeAdapter() {
        try {
            ListAdapter adapter = this.getAdapter();
            // Nested HeaderViewListAdapter layers are unwrapped so the message names the
            // underlying adapter class.
            while (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            return adapter == null ? "null" : adapter.getClass().getName();
        } catch (Throwable e) {
            return "unknown";
        }
    }

    private String describeViewId() {
        try {
            // getResourceName throws for an id with no resource, such as NO_ID, and that case
            // falls back to "unknown".
            final String viewName = getResources().getResourceName(getId());
            return viewName == null ? "unknown" : viewName;
        } catch (Throwable e) {
            return "unknown";
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        return super.showContextMenuForChild(originalView);
    }

    /**
     * The listener is static and shared by every instance; it keeps no view reference between
     * calls.
     */
    private static final RecyclerListener focusClearingRecycler = new RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            if (view == null) {
                return;
            }
            // Only a row that holds focus is cleared, so a recycled row does not carry focus and
            // the keyboard into a different position.
            if (!view.hasFocus()) {
                return;
            }
            view.clearFocus();

            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    };

    public MQListView(Context context) {
        super(context);
        this.initListView();
    }

    public MQListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initListView();
    }

    public MQListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initListView();
    }

    private void initListView() {
        this.setFooterDividersEnabled(false);
        this.setRecyclerListener(focusClearingRecycler);
    }

    /**
     * Walks down the getFocusedChild chain until a view reports isFocused. It returns null if the
     * chain ends at a non-group view or at a group with no focused child.
     */
    private View getDeepestFocusedChild() {
        View v = this;
        while (v != null) {
            if (v.isFocused()) {
                return v;
            } else if (v instanceof ViewGroup) {
                View newV = ((ViewGroup) v).getFocusedChild();
                v = newV;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Focus is cleared before the resize and requested again afterwards, so the same view ends
        // up focused once layout has changed.
        View focusedChild = getDeepestFocusedChild();
        if (focusedChild != null) {
            focusedChild.clearFocus();
        }
        super.onSizeChanged(w, h, oldw, oldh);
        if (focusedChild != null) {
            focusedChild.requestFocus();
        }
    }

}

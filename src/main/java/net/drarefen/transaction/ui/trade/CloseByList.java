/*
 * Shows each TradePosition from a ListAdapter as a stacked CloseByLineView row inside this
 * LinearLayout and lets the user pick one as the position to close by. setAdapter registers a
 * DataSetObserver, so every data change runs rebuildRows, which reuses existing rows, removes
 * extra ones and appends missing ones. A row click or setSelectedPositionId stores the chosen
 * position id, repaints the checks and dividers through updateSelection, and reports the id to the
 * OrderSelectedListener. Rows only look checked in CHOICE_MODE_SINGLE.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradePosition;

/** Allows rows in a list to be selected - for selecting close order. */
public class CloseByList extends LinearLayout implements View.OnClickListener
{
    /**
     * Id of the chosen position; rebuildRows resets it to zero when no row holds it and a listener
     * is set.
     */
    private long selectedPositionId;
    /**
     * Only CHOICE_MODE_SINGLE makes rows checkable and lets updateSelection highlight a row; with
     * the default NONE every row is drawn unchecked.
     */
    private int choiceMode = AbsListView.CHOICE_MODE_NONE;
    /**
     * Divider above the first row, supplied by the owner; updateSelection highlights it when row 0
     * is the chosen one.
     */
    private View topDivider = null;
    private OrderSelectedListener orderSelectedListener = null;
    /**
     * Both a data change and an invalidation rebuild the rows from the adapter's current contents.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildRows();
        }
        @Override
        public void onInvalidated() {
            rebuildRows();
        }
    };
    /**
     * One list row that inflates the row layout, passes its tag, check state and checkability to
     * the inner CloseByRecordView, and colours its own divider.
     */
    private class CloseByLineView extends FrameLayout
    {
        public CloseByLineView(Context context)
        {
            super(context);
            inflate(context, R.layout.control_close_by_line, this);
        }
        protected void setDividerSelected(boolean selected)
        {
            View divider = findViewById(R.id.divider);
            if(divider != null)
                divider.setBackgroundResource(selected ?
                        R.color.color_list_divider_selected :
                        R.color.color_list_divider);
        }
        protected void setRowChecked(boolean checked)
        {
            CloseByRecordView record = (CloseByRecordView)
                    findViewById(R.id.close_by_record);
            if(record != null)
                record.setChecked(checked);
        }
        protected void setRowChoiceMode(int choiceMode)
        {
            CloseByRecordView record = (CloseByRecordView)
                    findViewById(R.id.close_by_record);
            if(record != null)
                record.setCheckable(choiceMode == AbsListView.CHOICE_MODE_SINGLE);
        }
        /**
         * The tag lives on the inner record view, so the record set by rebuildRows is the same
         * object CloseByRecordView reads when drawing; the result is null if the layout has no
         * such view.
         */
        @Override
        public Object getTag()
        {
            View record = findViewById(R.id.close_by_record);
            return record == null ? null : record.getTag();
        }
        @Override
        public void setTag(Object tag)
        {
            View record = findViewById(R.id.close_by_record);
            if(record != null)
                record.setTag(tag);
        }
    }
    public interface OrderSelectedListener
    {
        /** Indicates that selected order in a list changed.
         * @param orderId Selected position id.
         */
        public void onOrderSelected(long orderId);
    }
    public CloseByList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Field initializers have run but no adapter is set yet, so this call only clears
        // children.
        rebuildRows();
    }
    public CloseByList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        rebuildRows();
    }
    @Override
    public void onClick(View view)
    {
        // Rows pass themselves as the view, and their getTag returns the inner record; a row
        // without a record is ignored.
        TradePosition record = (TradePosition)view.getTag();
        if(record == null)
            return;
        selectedPositionId = record.id;
        updateSelection();
        if(orderSelectedListener != null)
            orderSelectedListener.onOrderSelected(selectedPositionId);
    }
    public void setAdapter(ListAdapter adapter)
    {
        // Detaches from the previous adapter so its changes no longer rebuild this list.
        if(this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataObserver);
        rebuildRows();
    }
    public void setChoiceMode(int choiceMode)
    {
        this.choiceMode = choiceMode;
        // Existing rows take the new mode now; rows added later get it in rebuildRows.
        for(int i = 0; i < getChildCount(); i++)
            ((CloseByLineView)getChildAt(i)).setRowChoiceMode(choiceMode);
        updateSelection();
    }
    public void setOnOrderSelectedListener(OrderSelectedListener listener)
    {
        orderSelectedListener = listener;
    }
    /**
     * Unlike a click, this reports the id to the listener even when no row holds it.
     */
    public void setSelectedPositionId(long positionId)
    {
        selectedPositionId = positionId;
        updateSelection();
        if(orderSelectedListener != null)
            orderSelectedListener.onOrderSelected(positionId);
    }
    public long getSelectedPositionId()
    {
        return selectedPositionId;
    }
    public void setTopDivider(View topDivider)
    {
        this.topDivider = topDivider;
    }
    @Override
    public void invalidate()
    {
        // Repaints every nested child first so rows redraw along with the list.
        invalidateTree(this);
        super.invalidate();
    }
    /** Invalidates all child views recursively */
    public void invalidateTree(View view)
    {
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                View childView = group.getChildAt(i);
                invalidateTree(childView);
                if(childView != null)
                    childView.invalidate();
            }
        }
    }
    /**
     * Resets the top divider, then checks the row whose record id matches and highlights that
     * row's divider and the previous row's divider (or the top divider for row 0). For example,
     * choosing row 2 of 4 highlights the dividers of rows 1 and 2 and clears all others.
     */
    private void updateSelection()
    {
        if(topDivider != null)
            topDivider.setBackgroundResource(R.color.color_list_divider);
        for(int i = 0; i < getChildCount(); i++) {
            CloseByLineView lineView = (CloseByLineView)getChildAt(i);
            TradePosition record = (TradePosition)lineView.getTag();
            if(selectedPositionId == record.id && choiceMode ==
                    AbsListView.CHOICE_MODE_SINGLE)
            {
                lineView.setRowChecked(true);
                lineView.setDividerSelected(true);
                if(i > 0)
                    ((CloseByLineView)getChildAt(i - 1)).setDividerSelected(true);
                if(i == 0 && topDivider != null)
                    topDivider.setBackgroundResource(R.color.color_list_divider_selected);
            } else {
                lineView.setRowChecked(false);
                lineView.setDividerSelected(false);
            }
        }
    }
    /**
     * Removes all rows when there is no adapter. Otherwise it drops rows from the front until the
     * count fits, then reuses or appends a row for each index. With 5 rows and 3 items, rows 0 and
     * 1 are removed and the remaining three take items 0 to 2 as tags.
     */
    private void rebuildRows()
    {
        if(adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        // remove extra rows, add missing rows
        while(getChildCount() > adapter.getCount())
            removeViewAt(0);
        boolean selected = false;
        for(int index = 0; index < adapter.getCount(); index++) {
            TradePosition record = (TradePosition)adapter.getItem(index);
            CloseByLineView lineView;
            if(index == getChildCount()) {
                lineView = new CloseByLineView(getContext());
                lineView.setClickable(true);
                lineView.setOnClickListener(this);
                addView(lineView);
            } else {
                lineView = (CloseByLineView)getChildAt(index);
            }
            lineView.setTag(record);
            lineView.setRowChoiceMode(choiceMode);
            // Checks by id whatever the choice mode is; CloseByRecordView only paints the check
            // when the row is also checkable.
            if(record.id == selectedPositionId) {
                lineView.setRowChecked(true);
                selected = true;
            }
            else
                lineView.setRowChecked(false);
        }
        // remove selection on broken selection
        if(!selected && orderSelectedListener != null) {
            // The stored id is no longer in the data, so the selection is cleared and the listener
            // hears 0. With no listener the old id is kept.
            selectedPositionId = 0;
            orderSelectedListener.onOrderSelected(0);
        }
    }
    /**
     * Current data source. It stays null until setAdapter is called, and while it is null
     * rebuildRows leaves no rows.
     */
    private ListAdapter adapter;
}

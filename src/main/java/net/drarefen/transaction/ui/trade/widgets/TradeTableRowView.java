/*
 * Lays out one horizontal table row whose cells are plain TextViews built from a ColumnAdapter, so
 * a cell's child index equals its column number. setAdapter must come before setCell,
 * setSortColumn or touches do anything, because the cells only exist afterwards. A header keeps
 * its tag null so that updateTitles writes the titles; a data row sets a tag first and then fills
 * its own cells. Touch handling records the column under the press in touchedColumn and reports
 * that same column on release.
 */
package net.drarefen.transaction.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.transaction.R;

import unnamed.DeviceUtils;

/**
 * One row of a trade table (tablets): a cell per column of its ColumnAdapter, sized by the column
 * weights. Without a tag it is the table header with the column titles; rows fill the cells from
 * their tag. A touch reports its column to the RowClickListener: onColumnTouch on the press (true
 * takes the gesture), then onColumnClick on the release of a taken gesture.
 */
public class TradeTableRowView extends LinearLayout {

    /**
     * Columns of the table. Padding values (left, right) are in dp; gravity is Gravity.LEFT (3) or
     * Gravity.RIGHT (5).
     */
    public static abstract class ColumnAdapter {
        public abstract int getColumnCount();

        /**
         * Implementations write the left padding into padding[0] and the right into padding[1].
         * Both are zeroed before each call, so leaving them untouched means no padding.
         */
        public abstract void getColumnPadding(int column, int[] padding);

        public abstract float getColumnWeight(int column);

        public abstract int getColumnGravity(int column);

        public String getColumnTitle(int column) {
            return "";
        }

        public boolean isColumnVisible(int column) {
            return true;
        }
    }

    public interface RowClickListener {
        boolean onColumnClick(View view, int column);

        boolean onColumnTouch(View view, int column, int x, int y);
    }

    private ColumnAdapter adapter;
    private RowClickListener listener;
    /**
     * Column under the last press; -1 when the press hit no visible cell.
     */
    private int touchedColumn = -1;
    /**
     * -1 means no column shows a sort arrow.
     */
    private int sortColumn = -1;
    private boolean sortAscending = false;
    protected final int textColor;
    protected final int titleColor;

    public TradeTableRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) DeviceUtils.dpToPx(40, getResources()));
        final Resources res = getResources();
        textColor = res.getColor(R.color.control_text_color);
        titleColor = res.getColor(R.color.trade_header_title);
    }

    /**
     * Rebuilds the cells; a header gets the column titles.
     */
    public void setAdapter(ColumnAdapter adapter) {
        this.adapter = adapter;
        // Old cells are dropped so that an adapter with a different column count leaves no stale
        // children behind.
        removeAllViews();
        final Resources res = getResources();
        final int[] padding = new int[2];
        for (int column = 0; column < adapter.getColumnCount(); column++) {
            TextView cell = new TextView(getContext());
            cell.setSingleLine(true);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cell.setTextColor(textColor);
            // The adapter sets the horizontal alignment; vertical centring is always added to it.
            cell.setGravity(adapter.getColumnGravity(column) | Gravity.CENTER_VERTICAL);
            padding[0] = 0;
            padding[1] = 0;
            adapter.getColumnPadding(column, padding);
            cell.setPadding((int) DeviceUtils.dpToPx(padding[0], res), 0, (int) DeviceUtils.dpToPx(padding[1], res), 0);
            // Hidden columns are GONE, so the LinearLayout gives them no width and leaves their
            // weight out of the split; getColumnAt skips them too.
            cell.setVisibility(adapter.isColumnVisible(column) ? VISIBLE : GONE);
            // Width 0 plus a weight makes the row width split by weight. Weights 2, 1 and 1 give a
            // half, a quarter and a quarter.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, adapter.getColumnWeight(column)));
        }
        // Titles are written only when this row has no tag.
        updateTitles();
    }

    public ColumnAdapter getAdapter() {
        return adapter;
    }

    public void setOnClickListener(RowClickListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the sorted column of a header with an arrow.
     */
    public void setSortColumn(int column, boolean ascending) {
        sortColumn = column;
        sortAscending = ascending;
        updateTitles();
    }

    /**
     * Sets the text and colour of one cell (rows).
     */
    public void setCell(int column, String text, int color) {
        // Out-of-range columns are ignored, including any set before setAdapter has built the
        // cells.
        if (column < 0 || column >= getChildCount())
            return;
        TextView cell = (TextView) getChildAt(column);
        cell.setText(text);
        cell.setTextColor(color);
    }

    public void setCell(int column, String text) {
        setCell(column, text, textColor);
    }

    /**
     * The column last touched, -1 before any touch.
     */
    public int getTouchedColumn() {
        return touchedColumn;
    }

    /**
     * The visible column under x, or -1.
     */
    public int getColumnAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            // x is in this row's coordinates, as given by MotionEvent.getX. A cell's right edge
            // belongs to the next cell.
            if (cell.getVisibility() == VISIBLE && x >= cell.getLeft() && x < cell.getRight())
                return i;
        }
        return -1;
    }

    /**
     * A row without a tag is a header and shows the titles; rows with data fill their cells.
     */
    private void updateTitles() {
        if (adapter == null || getTag() != null)
            return;
        for (int column = 0; column < getChildCount(); column++) {
            String title = adapter.getColumnTitle(column);
            if (title == null)
                title = "";
            // With sortColumn 2 ascending, the title "Price" in column 2 becomes "Price" followed
            // by an up arrow.
            if (column == sortColumn)
                title = sortAscending ? title + " \u25B2" : title + " \u25BC";
            // Titles use titleColor rather than the row's text colour.
            setCell(column, title, titleColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the row behaves as a plain LinearLayout.
        if (listener == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedColumn = getColumnAt(event.getX());
                // The listener's answer decides whether this row gets the rest of the gesture. The
                // column is -1 when no visible cell is under the press.
                return listener.onColumnTouch(this, touchedColumn, (int) event.getX(), (int) event.getY());
            case MotionEvent.ACTION_UP:
                // A release after a miss reports no click; the release is consumed either way.
                if (touchedColumn >= 0)
                    listener.onColumnClick(this, touchedColumn);
                return true;
        }
        // MOVE, CANCEL and other actions are consumed without effect, and CANCEL leaves
        // touchedColumn as it was.
        return true;
    }
}

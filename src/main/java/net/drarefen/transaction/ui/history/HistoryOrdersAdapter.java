/*
 * Lists trade history orders from the current terminal and sets up their column header. It works
 * like the deals list but on terminal list 1. refreshOrders fills summaryRecord and ordersCount,
 * which getCount and getItemViewType read. A column click is mapped through sortFields to a sort
 * field, toggled, stored in Settings and applied by the terminal. On tablets a
 * HistoryOrdersSummary row follows the last order.
 */
package net.drarefen.transaction.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.HistoryInfoRecord;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.ui.history.widgets.HistoryOrderView;
import net.drarefen.transaction.ui.history.widgets.HistoryOrdersSummary;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

import unnamed.DeviceUtils;
import unnamed.OrderRowView;

public class HistoryOrdersAdapter extends BaseAdapter implements TradeTableRowView.RowClickListener {
    private final WeakReference<Context> contextRef;
    /**
     * Number of order rows, set only by refreshOrders; the summary row sits at exactly this index.
     */
    private int ordersCount = 0;

    /**
     * The terminal fills this record in place in refreshOrders, and getView hands it to the
     * summary row.
     */
    private final HistoryInfoRecord summaryRecord = new HistoryInfoRecord();
    /**
     * X coordinate of the last touch seen by onColumnTouch.
     */
    private int lastTouchPos = 0;

    public HistoryOrdersAdapter(Context ctx) {
        contextRef = new WeakReference<Context>(ctx);
    }

    //
    // Orders column adapter
    //
    public static class OrdersColumnAdapter extends TradeTableRowView.ColumnAdapter {
        /**
         * Ten columns, one per columnWeights entry; every per-column lookup indexes that array, so
         * column must be 0 to 9.
         */
        @Override
        public int getColumnCount() {
            return columnWeights.length;
        }

        @Override
        public void getColumnPadding(int column, int[] padding) {
            if (column == 0) {
                padding[0] = 20;
                padding[1] = 16;
            }
            else if (column == 1 || column == 2) {
                padding[0] = 16;
                padding[1] = 0;
            }
            else {
                padding[0] = 0;
                padding[1] = 16;
            }
        }

        @Override
        public float getColumnWeight(int column) {
            return columnWeights[column];
        }

        @Override
        public int getColumnGravity(int column) {
            // Order and symbol are left-aligned (Gravity.LEFT is 3); all others, both time columns
            // included, are right-aligned (Gravity.RIGHT is 5).
            return (column == 1 || column == 2) ? 3 : 5;
        }
    }

    //
    // Resources
    //
    private static final float columnWeights[] = new float[]{1.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.5f, 1f};

    //
    // Setup TableView
    //
    private View setupTable(final TradeTableRowView tableView) {
        final Resources res = getContext().getResources();

        // Column 8 reuses the time label and, like column 0, has weight 1.5; titles are empty when
        // resources are missing.
        final OrdersColumnAdapter columns = new OrdersColumnAdapter() {
            private final int labels[] = new int[] {
                    R.string.time,              // 0
                    R.string.order,             // 1
                    R.string.symbol,            // 2
                    R.string.type,              // 3
                    R.string.volume_trade,      // 4
                    R.string.price_trade,       // 5
                    R.string.sl_trade,          // 6
                    R.string.tp_trade,          // 7
                    R.string.time,              // 8
                    R.string.state_trade        // 9
            };

            @Override
            public String getColumnTitle(int column) {
                return (res != null) ? res.getString(labels[column]) : "";
            }
        };
        tableView.setAdapter(columns);

        final HistoryOrdersAdapter adapter = this;
        tableView.setOnClickListener(new TradeTableRowView.RowClickListener() {
            @Override
            public boolean onColumnClick(View view, int column) {
                if (adapter.onColumnClick(view, column)){
                    // Change arrow
                    final TerminalTrade trade = Terminal.current();
                    // The direction is read back after onColumnClick toggled it, so the header
                    // arrow matches the new sort.
                    final boolean ascending = (trade != null && trade.tradeHistorySortDirection(1))?true:false;
                    tableView.setSortColumn(column, ascending);

                    // Sort list
                    if (trade != null && column < sortFields.length) {
                        trade.tradeHistorySort(1, sortFields[column], ascending);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onColumnTouch(View view, int column, int x, int y) {
                return adapter.onColumnTouch(view, column, x, y);
            }
        });

        // Setup current sort
        final TerminalTrade trade = Terminal.current();
        // With no terminal the mode is -1, which matches no sortFields entry, so no arrow is set.
        final int sortColumn = (trade == null)? -1 : trade.tradeHistorySortMode(1);
        final boolean ascending = (trade != null && trade.tradeHistorySortDirection(1))?true:false;

        for(int i=0; i<sortFields.length; i++) {
            if (sortFields[i] == sortColumn) {
                tableView.setSortColumn(i, ascending);
                break;
            }
        }
        return tableView;
    }

    /**
     * Maps each column index to the terminal's sort field code, in label order.
     */
    private static final int[] sortFields = new int[] {2, 1, 5, 3, 4, 6, 7, 8, 15, 12};

    protected Context getContext() {
        final Context ctx = (Context)contextRef.get();
        return ctx;
    }

    @Override
    public int getCount() {
        // One extra row on tablets for the summary; on phones only the ordersCount rows are
        // listed.
        return ordersCount + (DeviceUtils.isTablet()? 1:0);
    }

    @Override
    public Object getItem(int i) {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return null;
        return trade.tradeHistoryOrderAt(i);
    }

    @Override
    public long getItemId(int i) {
        final TradeOrder order = (TradeOrder)getItem(i);
        // The order number is the row id; it is 0 when there is no order at that index.
        return (order == null)? 0 : order.order;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the row right after the last order uses the summary view type.
        return (position == ordersCount)?1:0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Get context
        final int viewType = getItemViewType(i);
        final Context ctx = (contextRef == null)? null : contextRef.get();

        if (viewType == 1) {
            // Summary views are created once with 16dp horizontal padding and given the current
            // summaryRecord on every bind, whether new or recycled.
            if (view == null) {
                view = new HistoryOrdersSummary(ctx);
                int padding = (int)DeviceUtils.dpToPx(16.0f);
                view.setPadding(padding, 0, padding, 0);
            }
            ((HistoryOrdersSummary)view).setInfo(summaryRecord);
            return view;
        }

        if (view == null) {
            // Tablet rows send their column events to this adapter.
            if (DeviceUtils.isTablet()) {
                final OrderRowView row = new OrderRowView(contextRef.get());
                view = row;
                row.setOnClickListener(this);
            }
            else {
                view = new HistoryOrderView(contextRef.get());
            }
        }

        // The row's content comes only from this tag, which is reset on every bind.
        view.setTag(getItem(i));
        return view;
    }

    public TradeTableRowView createTableView() {
        final TradeTableRowView view = new TradeTableRowView(getContext());
        setupTable(view);
        return view;
    }

    public int getLastTouchPos() {
        return lastTouchPos;
    }

    @Override
    public boolean onColumnClick(View view, int column) {
        // Columns outside 0 to 9 are rejected before sortFields is indexed.
        return column >= 0 && column < sortFields.length && toggleSort(sortFields[column]);
    }

    @Override
    public boolean onColumnTouch(View view, int column, int x, int y) {
        // Stores x for getLastTouchPos; the touch counts as handled only for a view without a tag.
        lastTouchPos = x;
        return view != null && view.getTag() == null;
    }

    public boolean toggleSort(int column) {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;
        final int curSort = trade.tradeHistorySortMode(1);
        // The same column flips the direction and another column keeps it. For example, when
        // sorted descending on field 5, clicking field 5 gives false ^ true = true.
        final boolean ascending = trade.tradeHistorySortDirection(1) ^ (curSort == column);
        return applySort(column, ascending);
    }

    /**
     * Settings are written before the sort, so they change even if the terminal's sort fails.
     */
    public boolean applySort(int column, boolean ascending) {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;
        // Save current sort
        Settings.putInt("History.Sort.Orders", column);
        Settings.setBoolean("History.Sort.Orders.Direction", ascending);
        return trade.tradeHistorySort(1, column, ascending);
    }

    public boolean refreshOrders() {
        // Refresh orders
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;


        // Update summary
        if (!trade.tradeHistoryOrdersSummary(summaryRecord))
            return false;

        // Update count
        ordersCount = trade.tradeHistoryOrdersCount();
        // Reached only when the summary loaded; otherwise the count and summary keep their old
        // values.
        notifyDataSetChanged();
        return true;
    }
}

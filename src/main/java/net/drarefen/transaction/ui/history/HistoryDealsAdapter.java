/*
 * Lists trade history deals from the current terminal and drives the column header shown above
 * that list. refreshDeals must run first: it fills summaryRecord and dealsCount, which getCount
 * and getItemViewType read. Rows are fetched by index through getItem. A click on a header column
 * goes through onColumnClick, toggleSort and applySort, which store the sort in Settings and ask
 * the terminal to re-sort list 2. On tablets a summary row follows the last deal and the
 * commission and swap columns are shown; on phones both are hidden.
 */
package net.drarefen.transaction.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.DealsInfoRecord;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.ui.history.widgets.HistoryDealView;
import net.drarefen.transaction.ui.history.widgets.HistoryDealsSummary;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

import unnamed.DealRowView;
import unnamed.DeviceUtils;

public class HistoryDealsAdapter extends BaseAdapter implements TradeTableRowView.RowClickListener {
    /**
     * Held weakly so the adapter does not keep the context alive; each use reads it again and may
     * get null.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Number of deal rows, set only by refreshDeals; the summary row sits at exactly this
     * position.
     */
    private int dealsCount = 0;
    private int redColor;
    private int blueColor;
    /**
     * X coordinate of the last touch passed to onColumnTouch, exposed through getLastTouchPos.
     */
    private int lastTouchPos = 0;

    /**
     * The terminal fills this record in place in refreshDeals, and bindSummaryRow reads it.
     */
    private final DealsInfoRecord summaryRecord = new DealsInfoRecord();

    public HistoryDealsAdapter(Context ctx) {
        contextRef = new WeakReference<>(ctx);
        final Resources res = ctx.getResources();
        // Without resources both colors stay 0.
        if (res != null) {
            blueColor = res.getColor(R.color.trade_blue);
            redColor = res.getColor(R.color.trade_red);
        }
    }

    /**
     * Builds or reuses the summary row and returns null when the context has been released, so
     * getView passes that null to the list.
     */
    private View bindSummaryRow(View view, ViewGroup viewGroup) {
        // Get context
        final Context ctx = (contextRef == null) ? null : contextRef.get();
        if (ctx == null)
            return null;

        // Create view if need
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_history_deals_summary, viewGroup, false);
        }

        // Setup data
        final HistoryDealsSummary summary = (HistoryDealsSummary)view.findViewById(R.id.summary);

        final TextView comText = (TextView)view.findViewById(R.id.commission);
        final TextView swapText = (TextView)view.findViewById(R.id.swap);
        final TextView profText = (TextView)view.findViewById(R.id.total_profit);

        summary.setInfo(summaryRecord);

        comText.setText(NumberFormatter.formatPrice(summaryRecord.commission, summaryRecord.digits));
        swapText.setText(NumberFormatter.formatPrice(summaryRecord.swap, summaryRecord.digits));
        profText.setText(NumberFormatter.formatPrice(summaryRecord.profit, summaryRecord.digits));

        // Hide optional elements
        if (DeviceUtils.isTablet()) {
            comText.setVisibility(View.VISIBLE);
            swapText.setVisibility(View.VISIBLE);
        }
        else {
            comText.setVisibility(View.GONE);
            swapText.setVisibility(View.GONE);
        }

        // Setup style
        if (summaryRecord.profit < 0)
            profText.setTextColor(redColor);
        else
            profText.setTextColor(blueColor);

        return view;
    }

    //
    // Deals column adapter
    //
    public static class DealsColumnAdapter extends TradeTableRowView.ColumnAdapter {
        private final Context context;

        public DealsColumnAdapter(Context context) {
            this.context = context;
        }

        /**
         * Eleven columns, one per columnWeights entry; every per-column lookup indexes that array,
         * so column must be 0 to 10.
         */
        @Override
        public int getColumnCount() {
            return columnWeights.length;
        }

        /**
         * Writes two padding values into the caller's array: the time column gets 20 and 16, the
         * deal, order and symbol columns get 16 and 0, and all others get 0 and 16.
         */
        @Override
        public void getColumnPadding(int column, int[] padding) {
            if (column == 0) {
                padding[0] = 20;
                padding[1] = 16;
            }
            else if (column == 1 || column == 2 || column == 3) {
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
            // Android's Gravity.LEFT is 3 and Gravity.RIGHT is 5, so deal, order and symbol are
            // left-aligned and every other column, time included, is right-aligned.
            return (column == 1 || column == 2 || column == 3) ? 3 : 5;
        }

        @Override
        public boolean isColumnVisible(int column) {
           // Commission and swap columns are shown on large screens only
           return DeviceUtils.isTablet()?
                   true:
                   (column == 8 || column == 9)?false:true;
        }
    }

    //
    // Resources
    //
    private static final float columnWeights[] = new float[]{1.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};

    //
    // Setup TableView
    //
    private View setupTable(final TradeTableRowView tableView) {
        // Setup table view
        final Resources res = getContext().getResources();

        // Labels are indexed by column number, so labels, columnWeights and sortFields must keep
        // the same 11-entry order; titles are empty strings when resources are unavailable.
        final DealsColumnAdapter columns = new DealsColumnAdapter(getContext()) {
            private final int labels[] = new int[] {
                R.string.time,              // 0
                R.string.deal,              // 1
                R.string.order,             // 2
                R.string.symbol,            // 3
                R.string.type,              // 4
                R.string.direction_trade,   // 5
                R.string.volume_trade,      // 6
                R.string.price_trade,       // 7
                R.string.commission_trade,  // 8
                R.string.swap_trade,        // 9
                R.string.profit_trade       // 10
            };

            @Override
            public String getColumnTitle(int column) {
                return (res != null) ? res.getString(labels[column]) : "";
            }
        };
        tableView.setAdapter(columns);

        final HistoryDealsAdapter adapter = this;
        tableView.setOnClickListener(new TradeTableRowView.RowClickListener() {
            @Override
            public boolean onColumnClick(View view, int column) {
                // By the time adapter.onColumnClick returns true it has already toggled and
                // applied the sort.
                if (adapter.onColumnClick(view, column)) {
                    // Change arrow
                    final TerminalTrade trade = Terminal.current();
                    // The direction is read back from the terminal after the toggle, so the header
                    // arrow shows the new state; with no terminal it is treated as descending.
                    final boolean ascending = (trade != null && trade.tradeHistorySortDirection(2))? true : false;
                    tableView.setSortColumn(column, ascending);

                    // Sort list
                    if (trade != null && column < sortFields.length) {
                        trade.tradeHistorySort(2, sortFields[column], ascending);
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
        // With no terminal the sort mode is -1, which matches no sortFields entry, so no column
        // gets an arrow.
        final int sortColumn = (trade == null)? -1 : trade.tradeHistorySortMode(2);
        final boolean ascending = (trade != null && trade.tradeHistorySortDirection(2))? true : false;

        // Looks up which column shows the terminal's current sort field; only the first match is
        // used.
        for(int i=0; i<sortFields.length; i++) {
            if (sortFields[i] == sortColumn) {
                tableView.setSortColumn(i, ascending);
                break;
            }
        }
        return tableView;
    }

    /**
     * Maps each table column index to the field code passed to the terminal's sort; entries follow
     * the label order in setupTable.
     */
    private static final int[] sortFields = new int[] {2, 13, 1, 5, 3, 14, 4, 6, 10, 11, 12};

    protected Context getContext() {
        return (Context)contextRef.get();
    }

    public TradeTableRowView createTableView() {
        final TradeTableRowView view = new TradeTableRowView(getContext());
        setupTable(view);
        return view;
    }

    @Override
    public int getCount() {
        // One extra row on tablets for the summary; on phones position dealsCount is never
        // requested, so the summary row never appears.
        return dealsCount + (DeviceUtils.isTablet()? 1:0);
    }

    @Override
    public Object getItem(int i) {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return null;

        // The returned deal is changed in place: when it has an order number above 0 and that
        // order is found in history, the order's reason is copied onto the deal.
        final TradeDeal deal = trade.tradeHistoryDealAt(i);
        if (deal != null && deal.order > 0) {
            final TradeOrder order = trade.tradeHistoryOrder(deal.order);
            if (order != null) {
                deal.order_reason = order.reason;
            }
        }
        return deal;
    }

    @Override
    public long getItemId(int i) {
        final TradeDeal deal = (TradeDeal)getItem(i);
        // The row id is the deal's order number, or 0 when there is no deal at that index.
        return (deal == null)? 0 : deal.order;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the row just past the last deal uses the summary type; getViewTypeCount reports 2
        // so the list recycles the two kinds of view separately.
        return (position == dealsCount)?1:0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Get context
        final Context ctx = (contextRef == null)? null : contextRef.get();

        // Bind summary row
        if (getItemViewType(i) == 1)
            return bindSummaryRow(view, viewGroup);

        // Create view if need
        if (view == null) {
            if (DeviceUtils.isTablet()) {
                // Tablet rows send their column clicks and touches to this adapter, the same
                // handler the header uses.
                final DealRowView row = new DealRowView(contextRef.get());
                view = row;
                row.setOnClickListener(this);
            }
            else {
                view = new HistoryDealView(contextRef.get());
            }
        }

        // Setup data
        view.setTag(getItem(i));
        // The row gets its data only through the tag set just above, which is replaced on every
        // bind, including for recycled views.
        return view;
    }

    public int getLastTouchPos() {
        return lastTouchPos;
    }

    @Override
    public boolean onColumnClick(View view, int column) {
        // Columns outside 0 to 10 are rejected before sortFields is indexed.
        return column >= 0 && column < sortFields.length && toggleSort(sortFields[column]);
    }

    @Override
    public boolean onColumnTouch(View view, int column, int x, int y) {
        // Stores x for getLastTouchPos; the touch counts as handled only for a view that has no
        // tag.
        lastTouchPos = x;
        return view != null && view.getTag() == null;
    }

    public boolean toggleSort(int column) {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;
        final int curSort = trade.tradeHistorySortMode(2);
        // Clicking the column already in use flips the direction, and another column keeps the
        // current direction. For example, when sorted ascending on field 13, clicking field 13
        // gives true ^ true = false (descending), and clicking field 2 gives true ^ false = true.
        final boolean ascending = trade.tradeHistorySortDirection(2) ^ (curSort == column);
        return applySort(column, ascending);
    }

    /**
     * Writes the choice to Settings before sorting, so it is saved even when the terminal's sort
     * returns false.
     */
    public boolean applySort(int column, boolean ascending) {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;
        // Save current sort
        Settings.putInt("History.Sort.Deals", column);
        Settings.setBoolean("History.Sort.Deals.Direction", ascending);
        return trade.tradeHistorySort(2, column, ascending);
    }

    public boolean refreshDeals() {
        // Refresh deals
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;

        // Update summary
        if (!trade.tradeHistoryDealsSummary(summaryRecord))
            return false;

        // Update count
        dealsCount = trade.tradeHistoryDealsCount();
        // Reached only after the summary loaded; on failure the earlier count and summary stay and
        // listeners are not notified.
        notifyDataSetChanged();
        return true;
    }
}

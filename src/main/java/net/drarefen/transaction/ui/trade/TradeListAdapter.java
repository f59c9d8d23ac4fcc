/*
 * Builds the list model for open positions and pending orders and makes the row views for phone
 * and tablet layouts. refreshPositions and refreshOrders each reload one list from the current
 * terminal, sort it with the shared sort mode and call rebuildRows, which flattens the records and
 * the Integer markers for label and summary rows into rows. getCount, getItemViewType and getView
 * all read rows, so it must be rebuilt after any change to positions, orders or their order.
 * Expanded state is kept by ticket, so it survives reloads and re-sorting. Record rows report the
 * touched column through onColumnTouch, while the header sorts on click.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.TradeInfoRecord;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

import unnamed.DeviceUtils;

/**
 * Open positions and pending orders of the current terminal for the trade screen.
 * Phones: a "Positions" label, the position rows, an "Orders" label and the order rows; each
 * record row is a TradeRecordView (id trade_record) with a hidden button panel (id delete_button)
 * that the swipe listener shows. Tablets: one table row a record (the header is getHeaderView),
 * then the account profit row and, when the account has assets, the assets row.
 * View types: 0 none (outside the list), 1 position, 2 label, 3 order, 4 profit, 5 assets.
 */
public class TradeListAdapter extends BaseAdapter implements TradeTableRowView.RowClickListener {

    public interface TradeListListener {
        /**
         * The row at this adapter position shows new values.
         */
        void onRowChanged(int id);
    }

    private static final int TYPE_NONE = 0;
    private static final int TYPE_POSITION = 1;
    private static final int TYPE_LABEL = 2;
    private static final int TYPE_ORDER = 3;
    private static final int TYPE_PROFIT = 4;
    private static final int TYPE_ASSETS = 5;

    /**
     * Table columns (tablets) and the sort mode of each (-1: not sortable). 11 edits, 12 closes or
     * deletes.
     */
    private static final int[] columnTitles = new int[]{
            R.string.symbol, R.string.ticket, R.string.time, R.string.type, R.string.volume_trade,
            R.string.price_trade, R.string.sl_trade, R.string.tp_trade, R.string.price_trade,
            R.string.swap_trade, R.string.profit_trade, 0, 0
    };
    private static final float[] columnWeights = new float[]{
            1.2f, 1f, 1.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.8f, 0.8f
    };
    /**
     * Indexed like columnTitles: column 0 sorts by mode 5 and column 10 by mode 12; getHeaderView
     * marks the first column whose mode equals sortMode.
     */
    private static final int[] columnSortModes = new int[]{5, 1, 2, 3, 4, -1, -1, -1, -1, -1, 12, -1, -1};
    private static final int COLUMN_EDIT = 11;
    private static final int COLUMN_CLOSE = 12;

    private final Context context;
    private final List<TradePosition> positions = new ArrayList<>();
    private final List<TradeOrder> orders = new ArrayList<>();
    /**
     * Row items in list order: a TradePosition, a TradeOrder, or an Integer view type for label
     * and summary rows.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Keyed by position id and by order number, so a record keeps its expanded state after a
     * reload or re-sort.
     */
    private final Set<Long> expandedPositions = new HashSet<>();
    private final Set<Long> expandedOrders = new HashSet<>();
    /**
     * Reused buffer for the account values read in rebuildRows.
     */
    private final TradeInfoRecord info = new TradeInfoRecord();
    private boolean positionsAvailable = false;
    private boolean ordersAvailable = false;
    /**
     * Starts at time order; nothing in this class loads the saved choice, so it stays so until
     * setSortMode is called.
     */
    private int sortMode = 2;
    private boolean sortReversed = false;
    private TradeListListener listener;
    /**
     * Written by onColumnTouch before the list's click arrives; -1 until the first touch.
     */
    private int touchedColumn = -1;
    private int touchX = 0;

    public TradeListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(TradeListListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the open positions; the list is rebuilt.
     */
    public void refreshPositions() {
        final TerminalTrade trade = Terminal.current();
        positions.clear();
        // On failure the list is cleared again, dropping anything the call added.
        positionsAvailable = trade != null && trade.tradePositionsGet(positions);
        if (!positionsAvailable)
            positions.clear();
        Collections.sort(positions, positionComparator);
        rebuildRows();
    }

    /**
     * Reloads the pending orders; the list is rebuilt.
     */
    public void refreshOrders() {
        final TerminalTrade trade = Terminal.current();
        orders.clear();
        ordersAvailable = trade != null && trade.tradeOrdersGet(orders);
        if (!ordersAvailable)
            orders.clear();
        Collections.sort(orders, orderComparator);
        rebuildRows();
    }

    /**
     * Redraws the shown records with their new values.
     */
    public void notifyRecordsChanged() {
        // Tablets, and phones without a listener, redraw the whole list; otherwise the listener
        // gets each record position, with label rows skipped, so rows can update in place.
        if (DeviceUtils.isTablet() || listener == null) {
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (!(rows.get(i) instanceof Integer))
                listener.onRowChanged(i);
        }
    }

    /**
     * False when the terminal gives no positions or orders (no terminal or no account).
     */
    public boolean isAvailable() {
        // Both queries must have succeeded; one failure makes the whole list unavailable.
        return positionsAvailable && ordersAvailable;
    }

    @Override
    public boolean isEmpty() {
        // Ignores label and summary rows, so a tablet list holding only its profit row still
        // counts as empty.
        return positions.isEmpty() && orders.isEmpty();
    }

    public void setPositionExpanded(TradePosition position, boolean expanded) {
        // Only records the state; no redraw is requested, so it shows on the next getView of that
        // record.
        if (expanded)
            expandedPositions.add(position.id);
        else
            expandedPositions.remove(position.id);
    }

    public void setOrderExpanded(TradeOrder order, boolean expanded) {
        if (expanded)
            expandedOrders.add(order.order);
        else
            expandedOrders.remove(order.order);
    }

    /**
     * Sorts by mode (1 ticket, 2 time, 3 type, 4 volume, 5 symbol, 12 profit) and saves the
     * choice.
     */
    public void setSortMode(int mode, boolean reversed) {
        sortMode = mode;
        sortReversed = reversed;
        // Saved under the keys SortAdapter reads for table 3, so both show the same choice.
        Settings.putInt("Trade.SortMode", mode);
        Settings.setBoolean("Trade.SortDirection", reversed);
        Collections.sort(positions, positionComparator);
        Collections.sort(orders, orderComparator);
        rebuildRows();
    }

    /**
     * Action of a table column: 1 edit, 2 close a position or delete an order, 0 none (details).
     */
    public int getColumnAction(int column) {
        if (column == COLUMN_EDIT)
            return 1;
        if (column == COLUMN_CLOSE)
            return 2;
        return 0;
    }

    public int getTouchedColumn() {
        return touchedColumn;
    }

    public int getTouchX() {
        return touchX;
    }

    /**
     * The table header (tablets); a tap on a title sorts by that column.
     */
    public View getHeaderView() {
        final TradeTableRowView header = new TradeTableRowView(context);
        header.setAdapter(new TradeColumns(context));
        for (int column = 0; column < columnSortModes.length; column++) {
            // A mode with no sortable column marks no header title.
            if (columnSortModes[column] == sortMode) {
                header.setSortColumn(column, !sortReversed);
                break;
            }
        }
        header.setOnClickListener(new TradeTableRowView.RowClickListener() {
            @Override
            public boolean onColumnClick(View view, int column) {
                if (column < 0 || columnSortModes[column] < 0)
                    return false;
                final int mode = columnSortModes[column];
                // Tapping the column already sorted flips the direction, another column keeps it;
                // sorted by time not reversed, tapping Time gives time reversed and tapping Symbol
                // gives symbol not reversed.
                setSortMode(mode, mode == sortMode ? !sortReversed : sortReversed);
                // Reads sortReversed after setSortMode has replaced it.
                header.setSortColumn(column, !sortReversed);
                return true;
            }

            @Override
            public boolean onColumnTouch(View view, int column, int x, int y) {
                // Header touches are consumed and never change touchedColumn.
                return true;
            }
        });
        return header;
    }

    @Override
    public boolean onColumnClick(View view, int column) {
        // Returning false leaves record row clicks to the list's own item click handling.
        return false;
    }

    /**
     * Remembers the touched column and x of a record row; the list then handles the click.
     */
    @Override
    public boolean onColumnTouch(View view, int column, int x, int y) {
        touchedColumn = column;
        touchX = x;
        return false;
    }

    private void rebuildRows() {
        rows.clear();
        // Tablets always end with the profit row, even with no records, and add the assets row
        // only when the account reports assets or liabilities.
        if (DeviceUtils.isTablet()) {
            rows.addAll(positions);
            rows.addAll(orders);
            rows.add(TYPE_PROFIT);
            final TerminalTrade trade = Terminal.current();
            if (trade != null && trade.tradeGetInfo(info) && (info.assets != 0 || info.liabilities != 0))
                rows.add(TYPE_ASSETS);
        }
        else {
            // Phones get a label only before a non-empty section, so an account with nothing open
            // shows no rows.
            if (!positions.isEmpty()) {
                rows.add(TYPE_LABEL);
                rows.addAll(positions);
            }
            if (!orders.isEmpty()) {
                rows.add(TYPE_LABEL);
                rows.addAll(orders);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= rows.size())
            return null;
        final Object item = rows.get(position);
        // Label and summary rows have no item.
        return item instanceof Integer ? null : item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 0 || position >= rows.size())
            return TYPE_NONE;
        final Object item = rows.get(position);
        if (item instanceof TradePosition)
            return TYPE_POSITION;
        if (item instanceof TradeOrder)
            return TYPE_ORDER;
        // Anything else is an Integer marker, which already equals its view type.
        return (Integer) item;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Labels and summary rows are not clickable, as isEnabled reports.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        final int type = getItemViewType(position);
        return type == TYPE_POSITION || type == TYPE_ORDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        switch (type) {
            case TYPE_LABEL: {
                final TradeRowView label = convertView instanceof TradeRowView ? (TradeRowView) convertView : new TradeRowView(context);
                // Both labels share TYPE_LABEL, so the next row decides: rows [label, position,
                // label, order] show Positions first, then Orders.
                final boolean ordersLabel = position + 1 < rows.size() && rows.get(position + 1) instanceof TradeOrder;
                label.setText(ordersLabel ? R.string.lt_orders : R.string.lt_positions);
                return label;
            }
            case TYPE_PROFIT: {
                final TradeProfitView view = convertView instanceof TradeProfitView ? (TradeProfitView) convertView : new TradeProfitView(context);
                view.refresh();
                return view;
            }
            case TYPE_ASSETS: {
                final TradeAssetsView view = convertView instanceof TradeAssetsView ? (TradeAssetsView) convertView : new TradeAssetsView(context);
                view.refresh();
                return view;
            }
        }
        final Object record = rows.get(position);
        if (DeviceUtils.isTablet()) {
            // setTag fills every cell, so any recycled RecordRow can take any record.
            final RecordRow row = convertView instanceof RecordRow ? (RecordRow) convertView : new RecordRow(context, this);
            row.setTag(record);
            return row;
        }
        final boolean expanded = record instanceof TradePosition ? expandedPositions.contains(((TradePosition) record).id)
                                                                 : expandedOrders.contains(((TradeOrder) record).order);
        // On phones the record view sits inside the FrameLayout made by createRecordRow; separate
        // view types keep positions and orders from sharing recycled rows.
        TradeRecordView recordView = convertView == null ? null : (TradeRecordView) convertView.findViewById(R.id.trade_record);
        // A recycled row keeps its own expanded height, so it is used only in the same state.
        if (recordView != null && recordView.isExpanded() == expanded) {
            // A reused row must not keep a panel left open for the record it showed before.
            convertView.findViewById(R.id.delete_button).setVisibility(View.GONE);
            recordView.setTag(record);
            return convertView;
        }
        // A new row is built when nothing fits, including a recycled row in the other expanded
        // state.
        recordView = type == TYPE_POSITION ? new TradePositionView(context) : new TradeOrderView(context);
        final View row = createRecordRow(recordView, type == TYPE_POSITION);
        recordView.setTag(record);
        // New views start collapsed, so expanded records toggle once.
        if (expanded)
            recordView.toggleExpanded();
        return row;
    }

    /**
     * Phone row: the record view under its hidden button panel.
     */
    private View createRecordRow(TradeRecordView recordView, boolean position) {
        final Resources res = context.getResources();
        final FrameLayout row = new FrameLayout(context);
        recordView.setId(R.id.trade_record);
        row.addView(recordView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Laid over the record's right end and hidden until shown by a swipe.
        final LinearLayout buttons = new LinearLayout(context);
        buttons.setId(R.id.delete_button);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setBackgroundColor(res.getColor(R.color.trade_record_selected));
        buttons.setVisibility(View.GONE);
        // Positions get new order, edit, close, close by, chart and book; orders get edit, delete,
        // chart and book.
        if (position)
            addButton(buttons, R.id.add, R.string.new_order);
        addButton(buttons, R.id.edit, R.string.menu_edit);
        addButton(buttons, R.id.close, position ? R.string.close : R.string.delete);
        if (position)
            addButton(buttons, R.id.close_by, R.string.position_close_by);
        addButton(buttons, R.id.to_chart, R.string.chart);
        addButton(buttons, R.id.to_book, R.string.menu_books);
        row.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                                                          Gravity.END | Gravity.CENTER_VERTICAL));
        return row;
    }

    /**
     * The buttons are not clickable: the swipe listener finds the one under the finger.
     */
    private void addButton(LinearLayout buttons, int id, int title) {
        final TextView button = new TextView(context);
        // The 10 dp side padding is part of each button's bounds, so it widens the area findButton
        // matches.
        final int padding = (int) DeviceUtils.dpToPx(10, context.getResources());
        button.setId(id);
        button.setText(title);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        button.setTextColor(context.getResources().getColor(R.color.trade_blue));
        buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Negates the result for a reversed sort; every comparator case passes through here.
     */
    private int compareSign(int result) {
        return sortReversed ? -result : result;
    }

    private final Comparator<TradePosition> positionComparator = new Comparator<TradePosition>() {
        @Override
        public int compare(TradePosition a, TradePosition b) {
            switch (sortMode) {
                case 1:
                    return compareSign(Long.compare(a.id, b.id));
                case 3:
                    return compareSign(Integer.compare(a.action, b.action));
                case 4:
                    return compareSign(Long.compare(a.volume, b.volume));
                case 5:
                    return compareSign(a.symbol.compareTo(b.symbol));
                case 12:
                    return compareSign(Double.compare(a.profit, b.profit));
                default:
                    // Mode 2 and any unlisted mode sort by opening time.
                    return compareSign(Long.compare(a.date, b.date));
            }
        }
    };

    private final Comparator<TradeOrder> orderComparator = new Comparator<TradeOrder>() {
        @Override
        public int compare(TradeOrder a, TradeOrder b) {
            switch (sortMode) {
                case 1:
                    return compareSign(Long.compare(a.order, b.order));
                case 3:
                    return compareSign(Integer.compare(a.type, b.type));
                case 4:
                    return compareSign(Long.compare(a.volumeCurrent, b.volumeCurrent));
                case 5:
                    return compareSign(a.symbol.compareTo(b.symbol));
                case 12:
                    // Orders have no profit, so mode 12 sorts them by state.
                    return compareSign(Integer.compare(a.state, b.state));
                default:
                    return compareSign(Long.compare(a.dateSetup, b.dateSetup));
            }
        }
    };

    /**
     * Columns of the trade table.
     */
    private static class TradeColumns extends TradeTableRowView.ColumnAdapter {
        private final Resources res;

        TradeColumns(Context context) {
            res = context.getResources();
        }

        @Override
        public int getColumnCount() {
            return columnWeights.length;
        }

        @Override
        public void getColumnPadding(int column, int[] padding) {
            padding[0] = column == 0 ? 20 : 8;
            padding[1] = 8;
        }

        @Override
        public float getColumnWeight(int column) {
            return columnWeights[column];
        }

        @Override
        public int getColumnGravity(int column) {
            // Edit and close columns are centred; symbol through type align left, the rest right.
            if (column >= COLUMN_EDIT)
                return Gravity.CENTER_HORIZONTAL;
            return column <= 3 ? Gravity.LEFT : Gravity.RIGHT;
        }

        @Override
        public String getColumnTitle(int column) {
            // Title 0 marks the action columns, which get no header text.
            return columnTitles[column] == 0 ? "" : res.getString(columnTitles[column]);
        }
    }

    /**
     * Table row (tablets) of one position or order, filled from its tag.
     */
    private static class RecordRow extends TradeTableRowView {
        RecordRow(Context context, TradeTableRowView.RowClickListener listener) {
            super(context);
            setAdapter(new TradeColumns(context));
            // Cell clicks and touches go to the adapter, whose onColumnTouch records the column
            // and x.
            setOnClickListener(listener);
        }

        @Override
        public void setTag(Object tag) {
            super.setTag(tag);
            final Resources res = getResources();
            final int red = res.getColor(R.color.trade_red);
            final int blue = res.getColor(R.color.trade_blue);
            if (tag instanceof TradePosition) {
                final TradePosition position = (TradePosition) tag;
                setCell(0, position.symbol);
                setCell(1, String.valueOf(position.id));
                setCell(2, NumberFormatter.formatDateTime(position.date));
                // Action 1 is drawn red, any other blue.
                setCell(3, position.getAction(), position.action == 1 ? red : blue);
                setCell(4, NumberFormatter.formatVolume(position.volume, true));
                setCell(5, NumberFormatter.formatPrice(position.priceOpen, position.digits, 0));
                setCell(6, position.sl != 0 ? NumberFormatter.formatPrice(position.sl, position.digits, 0) : "");
                setCell(7, position.tp != 0 ? NumberFormatter.formatPrice(position.tp, position.digits, 0) : "");
                setCell(8, NumberFormatter.formatPrice(position.priceClose, position.digits, 0));
                setCell(9, NumberFormatter.formatValue(position.swap, position.digitsCurrency));
                setCell(10, NumberFormatter.formatValue(position.profit, position.digitsCurrency), position.profit < 0 ? red : blue);
                // Asset positions show no edit or close text.
                setCell(COLUMN_EDIT, position.isAsset ? "" : res.getString(R.string.menu_edit), blue);
                setCell(COLUMN_CLOSE, position.isAsset ? "" : res.getString(R.string.close), blue);
            }
            else if (tag instanceof TradeOrder) {
                final TradeOrder order = (TradeOrder) tag;
                setCell(0, order.symbol);
                setCell(1, String.valueOf(order.order));
                setCell(2, NumberFormatter.formatDateTime(order.dateSetup));
                // Odd order types are drawn red, even ones blue.
                setCell(3, order.getType(), order.type % 2 == 1 ? red : blue);
                setCell(4, NumberFormatter.formatFilledVolume(order.volumeInitial, order.volumeCurrent));
                setCell(5, NumberFormatter.formatPrice(order.priceOpen, order.digits, 0));
                setCell(6, order.sl != 0 ? NumberFormatter.formatPrice(order.sl, order.digits, 0) : "");
                setCell(7, order.tp != 0 ? NumberFormatter.formatPrice(order.tp, order.digits, 0) : "");
                setCell(8, NumberFormatter.formatPrice(order.priceCurrent, order.digits, 0));
                // Orders have no swap; the cell is still set so a recycled row loses a position's
                // value.
                setCell(9, "");
                setCell(10, order.getState());
                setCell(COLUMN_EDIT, res.getString(R.string.menu_edit), blue);
                setCell(COLUMN_CLOSE, res.getString(R.string.delete), blue);
            }
        }
    }
}

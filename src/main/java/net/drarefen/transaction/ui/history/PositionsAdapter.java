/*
 * Feeds the history positions table from the current terminal trade: reloadPositions fills the
 * shared summaryInfo and positionCount, then notifies, and getView binds each row by tagging a
 * reusable row view with the HistoryPosition at that index. On tablets an extra last row shows
 * commission, swap and profit totals, and rows are PositionRowView objects whose column clicks
 * come back to this adapter; other devices get HistoryPositionView rows and no summary row.
 * createTableView builds a header that maps clicked columns to sort keys, toggles the sort through
 * the terminal, persists it to Settings and restores the marker from the terminal's current sort
 * mode.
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
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.types.PositionViewInfo;
import net.drarefen.transaction.ui.history.widgets.HistoryPositionView;
import net.drarefen.transaction.ui.history.widgets.HistoryPositionsSummary;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

import unnamed.DeviceUtils;
import unnamed.PositionRowView;

/**
 * Список позиций для отображения на вкладке История
 */
public class PositionsAdapter extends BaseAdapter implements TradeTableRowView.RowClickListener {

    /**
     * Describes the 13-column table layout shared by the header and the tablet rows; weights come
     * from columnWeights, titles are supplied by subclasses.
     */
    public static class ColumnAdapter extends TradeTableRowView.ColumnAdapter {

        private final Context context;

        public ColumnAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getColumnCount() {
            return columnWeights.length;
        }

        @Override
        public float getColumnWeight(int column) {
            return columnWeights[column];
        }

        @Override
        public boolean isColumnVisible(int column) {
            // On screens that are not large, columns 10 and 11 (commission and swap) are
            // hidden.
            return DeviceUtils.isTablet() || (column != 10 && column != 11);
        }

        @Override
        public int getColumnGravity(int row) {
            // Indices 1, 2 and 3 return 3; every other index returns 5.
            if(row == 1 || row == 2 || row == 3)
                return 3;
            return 5;
        }

        /**
         * Writes two values into the caller's array, which must hold at least two entries: index 0
         * gets 20 and 16, indices 1–3 get 16 and 0, and all others get 0 and 16.
         */
        @Override
        public void getColumnPadding(int row, int[] stretch) {
            if(row == 0) {
                stretch[0] = 20;
                stretch[1] = 16;
            } else if(row == 1 || row == 2 || row == 3) {
                stretch[0] = 16;
                stretch[1] = 0;
            } else {
                stretch[0] = 0;
                stretch[1] = 16;
            }
        }
    }


    /**
     * Sort key sent to the terminal for each header column, aligned by index with columnWeights
     * and the header titles. Columns 6 and 7 share key 0, so restoring a sort on key 0 always
     * marks column 6.
     */
    private final static int[] columnSortKeys =
        new int[] {
            2, // Открытие
            1, // Тикет
            3, // Тип
            4, // Объем
            5, // Символ
            6, // Цена открытия
            0, // S/L
            0, // T/P
            15, // Закрытие
            9, // Цена закрытия
            10, // Комиссия
            11, //Своп
            12  // Прибыль
        };

    /**
     * Thirteen weights, one per column; columns 0 and 8 are 1.5 times as wide as the rest.
     */
    private final static float[] columnWeights =
            new float[] {
                1.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.5f, 1f, 1f, 1f, 1f
            };

    private final WeakReference<Context> contextRef;

    /**
     * Set only by reloadPositions; until the first reload there are no position rows, and a tablet
     * shows just the summary row.
     */
    private int positionCount = 0;

    private int redColor;

    private int blueColor;

    /**
     * Written by onColumnTouch for each touch, whether on the header or on a row.
     */
    private int lastTappedColumn = 0;

    /**
     * Filled in place by the terminal in reloadPositions and read by bindSummaryView, so the
     * summary row shows totals from the last successful reload.
     */
    private final PositionViewInfo summaryInfo = new PositionViewInfo();


    public PositionsAdapter(Context context) {
        contextRef = new WeakReference<Context>(context);

        final Resources res = context.getResources();
        // If resources are unavailable both colours stay 0.
        if(res != null) {
            blueColor = res.getColor(R.color.trade_blue);
            redColor = res.getColor(R.color.trade_red);
        }
    }


    /**
     * Inflates the summary layout only when no recycled view is passed, then fills totals with the
     * currency's digit count. Commission and swap are visible only on tablets, matching the
     * columns hidden by ColumnAdapter; profit is red below zero and blue otherwise, including
     * zero.
     */
    private View bindSummaryView(View view, ViewGroup parent) {
        final Context context = contextRef == null ? null : contextRef.get();
        if(context == null)
            return null;

        if(view == null) {
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_history_positions_summary, parent, false);
        }

        final HistoryPositionsSummary summary = (HistoryPositionsSummary)view.findViewById(R.id.summary);
        final TextView commission = (TextView)view.findViewById(R.id.commission);
        final TextView swap = (TextView)view.findViewById(R.id.swap);
        final TextView profit = (TextView)view.findViewById(R.id.total_profit);

        summary.setInfo(summaryInfo);
        commission.setText(NumberFormatter.formatValue(summaryInfo.commission, summaryInfo.digitsCurrency));
        swap.setText(NumberFormatter.formatValue(summaryInfo.swap, summaryInfo.digitsCurrency));
        profit.setText(NumberFormatter.formatValue(summaryInfo.profit, summaryInfo.digitsCurrency));

        if(DeviceUtils.isTablet()) {
            commission.setVisibility(View.VISIBLE);
            swap.setVisibility(View.VISIBLE);
        }
        else {
            commission.setVisibility(View.GONE);
            swap.setVisibility(View.GONE);
        }

        if(summaryInfo.profit < 0) {
            profit.setTextColor(redColor);
        } else {
            profit.setTextColor(blueColor);
        }

        return view;
    }


    /**
     * Installs a ColumnAdapter with resource titles, routes header clicks through this adapter's
     * sort toggling, then marks the column whose key matches the terminal's current sort mode.
     */
    private View configureHeader(final TradeTableRowView view) {
        final Context context = getContext();
        final Resources columnResources = context.getResources();
        final ColumnAdapter columnAdapter =
                new ColumnAdapter(getContext()) {
                    private final int[] titles =
                            new int[] {
                                R.string.time,
                                R.string.ticket,
                                R.string.type,
                                R.string.volume_trade,
                                R.string.symbol,
                                R.string.price_trade,
                                R.string.sl_trade,
                                R.string.tp_trade,
                                R.string.time,
                                R.string.price_trade,
                                R.string.commission_trade,
                                R.string.swap_trade,
                                R.string.profit_trade
                            };

                    @Override
                    public String getColumnTitle(int column) {
                        // Without resources every title is an empty string.
                        if(columnResources != null) {
                            return columnResources.getString(titles[column]);
                        }

                        return "";
                    }
                };
        view.setAdapter(columnAdapter);

        // Слушаем нажатия на заголовок таблицы
        final PositionsAdapter self = this;
        view.setOnClickListener(new TradeTableRowView.RowClickListener() {

            @Override
            public boolean onColumnClick(View clicked, int column) {
                // False when the column is out of range, there is no terminal or the sort fails;
                // the header marker then stays as it was.
                if(!self.onColumnClick(clicked, column))
                    return false;

                // Отобразить и применить текущую сортировку
                final TerminalTrade current = Terminal.current();
                // Read after the toggle, so this is the direction just applied; the sort is then
                // requested again with the same key and direction.
                final boolean direction = current != null && current.tradeHistorySortDirection(0);
                view.setSortColumn(column, direction);
                if(current != null && column < columnSortKeys.length) {
                    current.tradeHistorySort(0, columnSortKeys[column], direction);
                }

                return true;
            }

            @Override
            public boolean onColumnTouch(View clicked, int column, int x, int y) {
                return self.onColumnTouch(clicked, column, x, y);
            }
        });

        // Восстановить предыдущую сортировку
        final TerminalTrade current = Terminal.current();
        // -1 when there is no terminal, and no column key is -1, so no marker is set; otherwise
        // the first matching column wins.
        final int sortCriterion = current == null ? -1 : current.tradeHistorySortMode(0);
        final boolean sortDirection = current != null && current.tradeHistorySortDirection(0);
        for(int column = 0; column < columnSortKeys.length; ++column) {
            if(columnSortKeys[column] == sortCriterion) {
                view.setSortColumn(column, sortDirection);
                break;
            }
        }

        return view;
    }


    /**
     * Also receives column clicks from tablet rows, so a click on any row cell toggles the sort
     * for that column's key.
     */
    @Override
    public boolean onColumnClick(View view, int column) {
        if(column < 0 || column >= columnSortKeys.length)
            return false;

        return toggleSort(columnSortKeys[column]);
    }


    @Override
    public boolean onColumnTouch(View view, int column, int x, int y) {
        // Запомним, на какой колонке мы нажали
        lastTappedColumn = column;

        // Header views carry no tag and get true; bound rows are tagged with a position and get
        // false.
        return view != null && view.getTag() == null;
    }


    /*** Реализация BaseAdapter ***/

    @Override
    public int getCount() {
        // The extra item on tablets is the summary row at index positionCount.
        if(DeviceUtils.isTablet())
            return 1 + positionCount;

        return positionCount;
    }


    @Override
    public Object getItem(int idx) {
        final TerminalTrade trade = Terminal.current();
        if(trade == null) {
            return null;
        }

        return trade.tradeHistoryPositionAt(idx);
    }


    @Override
    public long getItemId(int idx) {
        final HistoryPosition pos = (HistoryPosition)getItem(idx);
        return pos == null ? 0 : pos.id;
    }

    @Override
    public int getItemViewType(int position) {
        // The summary type is only reachable on tablets, because elsewhere getCount stops just
        // before index positionCount.
        return position == positionCount ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the summary layout and position rows in separate recycle pools, so a
        // summary view is never handed back for a position row or the reverse.
        return 2;
    }

    @Override
    public View getView(int idx, View view, ViewGroup parent) {
        final int type = getItemViewType(idx);
        final Context context = contextRef == null ? null : contextRef.get();

        if(type == 1) {
            return bindSummaryView(view, parent);
        }

        if(view == null) {
            if(DeviceUtils.isTablet()) {
                // Tablet rows report column clicks to this adapter, which turns them into sort
                // toggles.
                final PositionRowView row = new PositionRowView(contextRef.get());
                view = row;
                row.setOnClickListener(this);
            }
            else {
                view = new HistoryPositionView(contextRef.get());
            }
        }
        // Row views read their data from the tag; a tag that is not null also makes onColumnTouch
        // return false for these rows.
        view.setTag(getItem(idx));

        return view;
    }

    protected Context getContext() {
        return contextRef.get();
    }


    // Создает строку заголовка таблицы с настроенными колонками
    public TradeTableRowView createTableView() {
        // The header is a separate row view, not a list item, so the caller places it above the
        // list.
        TradeTableRowView row = new TradeTableRowView(getContext());
        configureHeader(row);

        return row;
    }


    public int getLastTappedColumn() {
        return lastTappedColumn;
    }


    // Переключение критерия сортировки
    public boolean toggleSort(int key) {
        // Определить новое направление сортировки
        final TerminalTrade current = Terminal.current();
        if(current == null)
            return false;

        // A repeated key flips the direction; a new key keeps the current one. Example: key 5
        // sorted with true, clicking key 5 gives false, while clicking key 12 gives true.
        final boolean sameSort = current.tradeHistorySortMode(0) == key;
        final boolean sortDirection = current.tradeHistorySortDirection(0);
        final boolean direction = sameSort != sortDirection;

        // Сортировка
        return applySort(key, direction);
    }


    public boolean applySort(int key, boolean direction) {
        // Сортировка
        final TerminalTrade current = Terminal.current();
        if(current == null)
            return false;

        // The choice is persisted before the sort runs, even if the terminal then reports failure.
        Settings.putInt("History.Sort.Positions", key);
        Settings.setBoolean("History.Sort.Positions.Direction", direction);
        return current.tradeHistorySort(0, key, direction);
    }


    // Перезагружает все позиции таблицы
    public boolean reloadPositions() {
        final TerminalTrade trade = Terminal.current();
        if(trade == null)
            return false;

        // If the summary cannot be read, the count and the list stay unchanged and no refresh is
        // sent.
        if(!trade.tradeHistoryPositionsSummary(summaryInfo))
            return false;

        positionCount = trade.tradeHistoryPositionsCount();
        notifyDataSetChanged();

        return true;
    }
}

/*
 * Shows trade history in three tabs in one list: 0 positions, 1 orders, 2 deals. selectTab swaps
 * in the tab's list adapter, symbol-filter adapter and sort adapter. Period, sort and symbol
 * choices come from menu popups and are written to the current Terminal trader; a custom range
 * goes through CustomPeriodDialog and returns via onPeriodSelected. refresh reloads the summary
 * header and all three adapters. It runs on start and on every message 1027 received between
 * onStart and onStop. Tablets get toolbar icons, table headers and detail popups, while phones get
 * a tab bar and summary inside the list and rows that expand when tapped.
 */
package net.drarefen.transaction.ui.history;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import net.drarefen.common.ui.BaseActivity;
import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.SortAdapter;
import net.drarefen.transaction.ui.common.TabBar;
import net.drarefen.transaction.ui.trade.TradeRecordView;
import net.drarefen.transaction.ui.trade.widgets.TradeDetailsPopup;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.ListPopup;

/**
 * Fragment that displays list of positions and deals in history
 */
public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, CustomPeriodDialog.PeriodListener
{
    private ListView historyList;
    private HistoryPeriodInfoView headerView;

    /**
     * Point at the set for the selected tab; only selectTab reassigns them, apart from the sort
     * fallback in onOptionsItemSelected.
     */
    private SymbolFilterAdapter currentSymbols;
    private SortAdapter currentSort;
    /**
     * Kept across view recreation, so onViewCreated reopens the same tab.
     */
    private int selectedTab = 0;

    private SymbolFilterAdapter positionsSymbols;
    private SymbolFilterAdapter ordersSymbols;
    private SymbolFilterAdapter dealsSymbols;

    private SortAdapter positionsSort;
    private SortAdapter ordersSort;
    private SortAdapter dealsSort;

    private HistoryOrdersAdapter ordersAdapter;
    private HistoryDealsAdapter dealsAdapter;
    private PositionsAdapter positionsAdapter;

    private PeriodAdapter periodPicker;

    public HistoryFragment()
    {
        super(2, true);
    }

    /**
     * Maps a popup row to a period code. Fixed periods apply at once, while the custom range only
     * opens the dialog, seeded with the range currently held by periodPicker.
     */
    private void applyPeriod(int position)
    {
        TerminalTrade trader = Terminal.current();
        int periodicity = PeriodAdapter.toPeriodCode(position);
        Activity activity = getActivity();

        if (trader == null || periodPicker == null || activity == null)
            return;

        // period code 4 is the custom range, picked in a dialog
        if (periodicity != 4)
        {
            // The picker's selection changes only for fixed periods here; for the custom range it
            // changes in onPeriodSelected, so a cancelled dialog leaves the old selection.
            periodPicker.setSelectedPeriod(position);
            trader.tradeHistoryPeriod(periodicity);
            refreshOptionsMenu();
        }
        else
        {
            Bundle args = new Bundle();

            args.putLong("from", periodPicker.getPeriodStart());
            args.putLong("to", periodPicker.getPeriodEnd());

            CustomPeriodDialog dialog = new CustomPeriodDialog();

            dialog.setArguments(args);
            dialog.setListener(this);
            dialog.show(activity.getFragmentManager(), "");
        }
    }

    /**
     * Applies the tapped sort row to the selected tab, then reads the resulting mode and direction
     * back from the trader to update the popup.
     */
    private void applySort(int position)
    {
        TerminalTrade trader = Terminal.current();
        if (trader == null)
            return;

        SortAdapter.SortItem sortItem = (SortAdapter.SortItem) currentSort.getItem(position);
        if (sortItem == null)
            return;

        boolean isCurrentMode = trader.tradeHistorySortMode(selectedTab) == sortItem.mode;
        boolean isCurrentDirection = trader.tradeHistorySortDirection(selectedTab);
        // The flag passed is the current direction, inverted when the chosen mode is already
        // active. Re-picking the active mode while ascending (true ^ true) gives false. Picking a
        // new mode keeps the current direction.
        boolean directionChanged = isCurrentMode ^ isCurrentDirection;

        // The tab's adapter saves the choice as the History.Sort.* settings before sorting.
        if (selectedTab == 0) positionsAdapter.applySort(sortItem.mode, directionChanged);
        else if (selectedTab == 1) ordersAdapter.applySort(sortItem.mode, directionChanged);
        else dealsAdapter.applySort(sortItem.mode, directionChanged);
        currentSort.setSortState(trader.tradeHistorySortMode(selectedTab),
            trader.tradeHistorySortDirection(selectedTab));
        refreshOptionsMenu();
    }

    /**
     * An empty symbol means no filter, and the subtitle then shows the "all symbols" text.
     */
    private void applySymbolFilter(String symbol)
    {
        TerminalTrade trader = Terminal.current();
        Activity activity = getActivity();

        if (trader != null)
            trader.tradeHistoryFilter(selectedTab, symbol);

        if (activity != null)
        {
            Resources resources = getResources();
            String filter = symbol.length() == 0 ? resources.getString(R.string.all_symbols) : symbol;

            setSubtitle(filter);
            refreshOptionsMenu();
        }
    }

    /**
     * The divider is only ever shown on tablets.
     */
    private void setDividerVisible(boolean visible)
    {
        View view = getView();
        if (view == null)
            return;

        View divider = view.findViewById(R.id.divider);
        if (divider == null)
            return;

        if (!DeviceUtils.isTablet() || !visible)
            divider.setVisibility(View.GONE);
        else
            divider.setVisibility(View.VISIBLE);
    }

    /**
     * On both device types the divider tracks the row count. On tablets the header slot is cleared
     * and refilled with the selected tab's column header, and only when that tab has more than one
     * row.
     */
    private void updateHeader()
    {
        View fragmentView = getView();
        if (fragmentView == null)
            return;

        switch (selectedTab)
        {
            case 0: setDividerVisible(positionsAdapter.getCount() > 1);
                break;
            case 1: setDividerVisible(ordersAdapter.getCount() > 1);
                break;
            case 2: setDividerVisible(dealsAdapter.getCount() > 1);
                break;
        }

        ViewGroup headerPlacer = (ViewGroup)fragmentView.findViewById(R.id.header_placer);
        if (!DeviceUtils.isTablet() || headerPlacer == null)
            return;

        headerPlacer.removeAllViews();

        if (selectedTab == 0 && positionsAdapter != null && positionsAdapter.getCount() > 1)
            headerPlacer.addView(positionsAdapter.createTableView());

        if (selectedTab == 1 && ordersAdapter != null && ordersAdapter.getCount() > 1)
            headerPlacer.addView(ordersAdapter.createTableView());

        if (selectedTab == 2 && dealsAdapter != null && dealsAdapter.getCount() > 1)
            headerPlacer.addView(dealsAdapter.createTableView());
    }

    // update ui with current account information
    public void refresh()
    {
        headerView.loadSummaries();
        headerView.setMode(selectedTab);

        if (dealsAdapter != null)
            dealsAdapter.refreshDeals();

        if (ordersAdapter != null)
            ordersAdapter.refreshOrders();

        if (positionsAdapter != null)
            positionsAdapter.reloadPositions();

        refreshOptionsMenu();
        updateHeader();
    }

    /**
     * The picker is marked custom (index 4) before the trader is asked. The range is stored and
     * the menu refreshed only when the trader accepts it.
     */
    @Override
    public void onPeriodSelected(long periodStart, long periodEnd)
    {
        if (periodPicker != null)
            periodPicker.setSelectedPeriod(4);

        TerminalTrade trader = Terminal.current();

        if (trader == null)
            return;

        if (trader.tradeHistoryPeriod(periodStart, periodEnd))
        {
            if (periodPicker != null)
                periodPicker.setPeriodRange(periodStart, periodEnd);

            refreshOptionsMenu();
        }
    }

    /**
     * Nothing to undo, because applyPeriod changes no state for the custom range until a range is
     * chosen.
     */
    @Override
    public void onCancel()
    {

    }

    /**
     * Tablets leave the subtitle alone; phones show the selected tab's filter, or none before the
     * adapters exist.
     */
    public void resetSymbolFilter()
    {
        if (DeviceUtils.isTablet())
            return;

        if (currentSymbols == null)
            setSubtitle(null);
        else
            setSubtitle(currentSymbols.getDisplayedSymbol());
    }

    /**
     * The index is stored even when there is no trader or list yet, so the next call from
     * onViewCreated applies it. An unknown index returns without refreshing.
     */
    public void selectTab(int tabIndex)
    {
        selectedTab = tabIndex;

        if (Terminal.current() == null || historyList == null)
            return;

        switch (selectedTab)
        {
            case 0:
                currentSymbols = positionsSymbols;
                currentSort = positionsSort;
                historyList.setAdapter(positionsAdapter);
                break;
            case 1:
                currentSymbols = ordersSymbols;
                currentSort = ordersSort;
                historyList.setAdapter(ordersAdapter);
                break;
            case 2:
                currentSymbols = dealsSymbols;
                currentSort = dealsSort;
                historyList.setAdapter(dealsAdapter);
                break;
            default:
                return;
        }

        resetSymbolFilter();
        refresh();
    }

    /**
     * Tablets get symbol and period items only, with gray-tinted icons. Phones also get a sort
     * item. While the trader's history is still loading, the period item shows a progress bar in
     * place of its icon.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater)
    {
        if (DeviceUtils.isTablet())
        {
            IconTinter tinter = new IconTinter(getMainActivity());
            TerminalTrade trader;

            MenuItem symbols = menu.add(0, R.id.menu_history_symbols, 1, R.string.symbol);
            symbols.setIcon(tinter.tintDrawable(R.drawable.ic_change_symbol, R.color.gray_6));
            symbols.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            MenuItem periodicity = menu.add(0, R.id.menu_periodicity, 1, R.string.period);
            periodicity.setIcon(tinter.tintDrawable(
                (periodPicker != null) ? periodPicker.getSelectedIcon() : R.drawable.ic_period_day,
                R.color.gray_6));
            periodicity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            if ((trader = Terminal.current()) != null && !trader.tradeHistoryIsReady())
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                periodicity.setActionView(inflater.inflate(R.layout.action_progress_bar, null));
            }
        }
        else
        {
            MenuItem symbols = menu.add(0, R.id.menu_history_symbols, 1, R.string.symbol);
            symbols.setIcon(loadIconDrawable(R.drawable.ic_change_symbol));
            symbols.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            MenuItem sort = menu.add(0, R.id.menu_history_sort, 1, R.string.sort);
            sort.setIcon(loadIconDrawable(R.drawable.ic_sort));
            sort.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            MenuItem periodicity = menu.add(0, R.id.menu_periodicity, 1, R.string.period);

            periodicity.setIcon(loadIconDrawable(
                    periodPicker != null ? periodPicker.getSelectedIcon() : R.drawable.ic_period_day));
            periodicity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            TerminalTrade trader;
            if ((trader = Terminal.current()) != null && !trader.tradeHistoryIsReady())
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                periodicity.setActionView(inflater.inflate(R.layout.action_progress_bar, null));
            }
        }
    }

    @Override
    public String getScreenTitle()
    {
        // A per-tab screen key; any other index falls back to "history".
        switch (selectedTab)
        {
            case 0: return "history_positions";
            case 1: return "history_orders";
            case 2: return "history_deals";
        }

        return "history";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    /**
     * On tablets the row's tag carries the record, and a details popup matching its type is
     * anchored to the row. On phones a trade row toggles its expanded state instead.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int id, long l)
    {
        if (view == null)
            return;

        if (DeviceUtils.isTablet())
        {
            Activity activity = getActivity();
            Object value = view.getTag();
            if (value == null)
                return;

            TradeDetailsPopup popup = new TradeDetailsPopup(activity, null);

            if (value instanceof HistoryPosition)
                popup.showHistory((HistoryPosition) value);
            else if (value instanceof TradeDeal)
                popup.showDeal((TradeDeal) value, true);
            else if (value instanceof TradeOrder)
                popup.showOrder((TradeOrder) value, true);

            View contentView = popup.getContentView();
            BaseActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity == null || contentView == null)
                return;

            int xOffset;
            int yOffset;
            // The popup's horizontal anchor is the adapter's last touch position, or mid-row when
            // no adapter matches the tab.
            int touched = view.getWidth() / 2;

            if (selectedTab == 0 && positionsAdapter != null)
                touched = positionsAdapter.getLastTappedColumn();
            if (selectedTab == 1 && ordersAdapter != null)
                touched = ordersAdapter.getLastTouchPos();
            if (selectedTab == 2 && dealsAdapter != null)
                touched = dealsAdapter.getLastTouchPos();

            // Centers the popup on the touch point and places it above the row. With a touch at
            // 300, a popup of 200 x 150 and a 48 px row, the offsets are x 200 and y -198.
            xOffset = touched - contentView.getMeasuredWidth() / 2;
            yOffset = -contentView.getMeasuredHeight() - view.getMeasuredHeight();

            mainActivity.anchorPopupWithOffset(popup, view, xOffset, yOffset);
        }
        else if (view instanceof TradeRecordView)
            ((TradeRecordView) view).toggleExpanded();
    }

    /**
     * Each item opens a list popup anchored at its own toolbar view. The sort and symbol cases
     * fall through to the superclass, while the period case reports the item handled itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem == null)
            return false;

        Activity activity = getActivity();
        if (activity == null)
            return super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId())
        {
            case R.id.menu_history_sort:
            {
                View activityView = activity.findViewById(R.id.menu_history_sort);
                ListPopup listPopup = new ListPopup(activity);

                // Without a selected tab set, sorting falls back to the orders sort list.
                if (currentSort == null)
                    currentSort = new SortAdapter(activity, 1);
                listPopup.setAdapter(currentSort);
                listPopup.setOnItemSelectListener(new ListPopup.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int itemId) {
                        applySort(itemId);
                    }
                });

                showPopupAt(listPopup, activityView);

                break;
            }
            case R.id.menu_history_symbols:
            {
                View activityView = activity.findViewById(R.id.menu_history_symbols);
                ListPopup listPopup = new ListPopup(activity);

                // Rebuilt before showing, so symbols that appeared since the last open are listed.
                if (currentSymbols != null)
                    currentSymbols.notifyDataSetChanged();

                listPopup.setAdapter(currentSymbols);
                listPopup.setOnItemSelectListener(new ListPopup.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int itemId) {
                        if (currentSymbols != null)
                        {
                            // The row is marked first, so the popup shows it next time; then its
                            // symbol string is applied as the filter.
                            currentSymbols.selectItem(itemId);
                            String filter = (String) currentSymbols.getItem(itemId);
                            applySymbolFilter(filter);
                        }
                    }
                });

                showPopupAt(listPopup, activityView);

                break;
            }
            case R.id.menu_periodicity:
            {
                View activityView = activity.findViewById(R.id.menu_periodicity);
                ListPopup listPopup = new ListPopup(getActivity());

                if (periodPicker == null)
                    periodPicker = new PeriodAdapter(activity);

                listPopup.setAdapter(periodPicker);
                listPopup.setOnItemSelectListener(new ListPopup.ItemSelectListener()
                {
                    @Override
                    public void onItemSelected(int itemId)
                    {
                        applyPeriod(itemId);

                        // Only the four fixed periods are tracked here; the custom range is
                        // tracked by the dialog when OK succeeds.
                        switch (itemId)
                        {
                            case 0: ApiService.trackSetting("history_period", "today", null); break;
                            case 1: ApiService.trackSetting("history_period", "week", null); break;
                            case 2: ApiService.trackSetting("history_period", "month", null); break;
                            case 3: ApiService.trackSetting("history_period", "3month", null); break;
                        }
                    }
                });

                showPopupAt(listPopup, activityView);

                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setTitleRes(R.string.tab_history);
        enableDrawer();

        if (currentSymbols != null)
            setSubtitle(currentSymbols.getDisplayedSymbol());

        // Subscriptions are paired with onStop, so refresh runs only while the fragment is
        // started.
        Publisher.subscribe((short) 1027, updateListener);
        refresh();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Publisher.unsubscribe((short) 1027, updateListener);
    }

    /**
     * Any message on channel 1027 triggers a full refresh; its key, id and payload are ignored.
     */
    private final MessageHandler updateListener = new MessageHandler()
    {
        @Override
        public void onMessage(int key, int id, Object object)
        {
            refresh();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Adapters are built only when the layout has the history list. On phones the tab bar and
        // the period summary are added as list headers, so they scroll with the rows.
        if ((historyList = (ListView) view.findViewById(R.id.history)) != null)
        {
            headerView = new HistoryPeriodInfoView(view.getContext());

            ordersAdapter = new HistoryOrdersAdapter(view.getContext());
            dealsAdapter = new HistoryDealsAdapter(view.getContext());
            positionsAdapter = new PositionsAdapter(view.getContext());

            positionsSymbols = new SymbolFilterAdapter(view.getContext(), 0);
            ordersSymbols = new SymbolFilterAdapter(view.getContext(), 1);
            dealsSymbols = new SymbolFilterAdapter(view.getContext(), 2);

            positionsSort = new SortAdapter(view.getContext(), 0);
            ordersSort = new SortAdapter(view.getContext(), 1);
            dealsSort = new SortAdapter(view.getContext(), 2);

            if (!DeviceUtils.isTablet())
            {
                final TabBar tabBar = (TabBar) View.inflate(getActivity(), R.layout.record_history_tabs, null);
                tabBar.setSelected(selectedTab);
                tabBar.setOnItemSelected(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTab(tabBar.getSelected());
                    }
                });

                historyList.addHeaderView(tabBar);
                historyList.addHeaderView(headerView);
            }

            historyList.setOnItemClickListener(this);
        }

        // Created here as well, so the menu has a picker even when the list is absent; this
        // replaces any picker made earlier from the menu.
        periodPicker = new PeriodAdapter(view.getContext());

        selectTab(selectedTab);
        // Hides the divider that the refresh inside selectTab may have just shown; the next
        // refresh sets it again from the row count.
        setDividerVisible(false);

        AnalyticsEvents.WindowEvent.HISTORY.track();
    }
}

/*
 * Shows the current account's open positions and pending orders in a ListView fed by a
 * TradeListAdapter, with an info header and bottom toolbar on phones and a column header above the
 * list on tablets. onViewCreated builds the adapter, header and swipe listener. onStart subscribes
 * three MessageHandlers to Publisher and refreshes, and onStop removes them, so terminal events
 * redraw the screen only while it is started. Context menu items, row clicks and swipe row buttons
 * turn a list position into a TradePosition or TradeOrder through getTradeItem and pass the chosen
 * action to the host activity as a TradeActionListener. On phones the header is list row 0, so
 * every position-based handler removes that one-row offset when DeviceUtils reports a phone.
 */
package net.drarefen.transaction.ui.trade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.common.ui.BaseActivity;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.AccountUrlBuilder;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.LinkHelper;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ConGroupRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeInfoRecord;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.common.ActionDialog;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.SortAdapter;
import net.drarefen.transaction.ui.common.SwipeRowListener;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.trade.widgets.TradeDetailsPopup;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.ListPopup;

/**
 * Fragment with trade positions, orders etc.
 */
@SuppressLint("ParcelCreator")
public class TradeFragment extends BaseFragment implements AdapterView.OnItemClickListener, TradeListAdapter.TradeListListener
{
    /**
     * Listener to notify parent about user's actions
     */
    public interface TradeActionListener
    {
        /**
         * The host activity must implement this interface for any action to run. Positions are
         * passed as symbol plus id, orders only by their order number, and openNewOrder takes a
         * symbol alone.
         */
        void closePosition(String symbol, long id);
        void closePositionBy(String symbol, long id);
        void modifyStops(String symbol, long id);
        void modifyOrder(long order);
        void deleteOrder(long order);
        void openNewOrder(String symbol);
        void newOrderFromPosition(String symbol, long id);
    }

    /**
     * Set to null in onDestroyView, so onRowChanged checks it before reading rows.
     */
    private ListView tradeList;
    /**
     * Recreated in every onViewCreated and shared by the list, the context menu, row clicks and
     * the swipe buttons.
     */
    private TradeListAdapter tradeAdapter;
    /**
     * Created only on phones, so it stays null on tablets and refreshTrades then skips the header
     * check.
     */
    private TradeInfoHeaderView tradeHeader;
    /**
     * Built in onViewCreated on phones, or lazily on the first sort menu tap. It holds the sort
     * mode and direction that the sort popup toggles and passes on to the adapter.
     */
    private SortAdapter sortOptions;
    /**
     * Rebuilt from the current account's group on each addMenuItems call and null when the group
     * has no template. createBalanceMenu and hasTransferUrls read both URL fields.
     */
    private String depositUrl;
    private String withdrawalUrl;
    /**
     * The record view shown as the header of the open context menu. It is invalidated on trade
     * events so its values stay current, and cleared when the view is recreated.
     */
    private TradeRecordView activeRecordView = null;

    /*
     * List of handlers to events from terminal
     */

    private final MessageHandler tradesChangedListener = new MessageHandler() {
        @Override
        public void onMessage(int type, int i, Object o)
        {
            // Type 0 rebuilds the options menu and runs refreshTrades, which may also switch the
            // empty-state views. Any other type only reloads header values and adapter data in
            // place and notifies the rows, without changing visibility.
            if(type == 0)
            {
                refreshOptionsMenu();
                refreshTrades();
            }
            else
            {
                if(tradeHeader != null)
                    tradeHeader.updateInfo();
                if(tradeAdapter != null) {
                    tradeAdapter.refreshPositions();
                    tradeAdapter.refreshOrders();
                    tradeAdapter.notifyRecordsChanged();
                }
            }
	        // Runs after either branch so an open context menu header redraws with the new values.
	        if(activeRecordView != null)
	            activeRecordView.invalidate();
        }
    };

    /**
     * Subscribed to topic 2 while started; it reloads data and the empty state but leaves the
     * options menu as it is.
     */
    private final MessageHandler refreshListener = new MessageHandler() {
        @Override
        public void onMessage(int type, int i, Object o)
        {
            refreshTrades();
        }
    };
	/**
	 * Subscribed to topic 1 while started; it refreshes only the options menu.
	 */
	private final MessageHandler updateListener = new MessageHandler() {
		@Override
		public void onMessage(int type, int i, Object o)
		{
			refreshOptionsMenu();
		}
	};

    public TradeFragment()
    {
        super(2, true);
    }

    @Override
    public String getScreenTitle()
    {
        return "trade";
    }

    /**
     * Creates balance popup menu
     */
    private ActionDialog createBalanceMenu()
    {
        // Without an activity there are no resources, and the method returns null;
        // onOptionsItemSelected then shows nothing.
        Activity activity = getActivity();
        Resources resources;
        if(activity == null)
            resources = null;
        else
            resources = activity.getResources();

        if(resources == null)
            return null;

        ActionDialog balanceMenu = new ActionDialog(activity);
        // Labels and runnables are appended in lockstep, so the click index picks the runnable for
        // the same label. With only a withdrawal URL set, index 0 opens the withdrawal URL.
        final List<String> items = new ArrayList<>();
        final List<Runnable> runnables = new ArrayList<>();
	    boolean depositValid = !TextUtils.isEmpty(depositUrl);
	    boolean withdrawalValid = !TextUtils.isEmpty(withdrawalUrl);

	    if(depositValid)
	    {
	        items.add(resources.getString(R.string.account_deposit));
	        runnables.add(new Runnable() {
		        @Override
		        public void run()
		        {
			        // The field is read at tap time, not when the menu was built, so a later
			        // addMenuItems call changes the target.
			        LinkHelper.openUrl(getActivity(), depositUrl);
		        }
	        });
	    }
        if(withdrawalValid)
        {
	        items.add(resources.getString(R.string.account_withdrawal));
	        runnables.add(new Runnable() {
		        @Override
		        public void run()
		        {
			        LinkHelper.openUrl(getActivity(), withdrawalUrl);
		        }
	        });
        }

	    // The array is empty when neither URL is set, but addMenuItems adds the balance item only
	    // when hasTransferUrls is true.
	    String[] itemsArray = new String[items.size()];
	    items.toArray(itemsArray);
        balanceMenu.setTitle(resources.getString(R.string.bottom_menu_title_balance));
        balanceMenu.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Runnable whatToDo = runnables.get(which);
                if (whatToDo != null)
                    whatToDo.run();
            }
        });
        return balanceMenu;
    }

    /**
     * Retrieves position/order from adapter
     * @param index position of item
     * @return position or order if position is valid, null otherwise
     */
    private Object getTradeItem(int index) {
        // Turns a ListView position into an adapter position by removing the phone header row: on
        // a phone, list position 3 reads adapter item 2. It returns null for header-type rows, and
        // also when the lookup throws NullPointerException, for example when tradeAdapter is still
        // null.
        try {
            final int shift = DeviceUtils.isTablet() ? 0 : 1;// first item is header if not tablet
            if(tradeAdapter.getItemViewType(index - shift) == 0) return null;// header clicked
            return tradeAdapter.getItem(index - shift);
        } catch (NullPointerException ignore) {
        }
        return null;
    }

    /**
     * True when at least one URL built in addMenuItems is non-empty; this decides whether the
     * balance toolbar item is added.
     */
    private boolean hasTransferUrls()
    {
	    boolean depositValid = !TextUtils.isEmpty(depositUrl);
	    boolean withdrawalValid = !TextUtils.isEmpty(withdrawalUrl);
        return (depositValid || withdrawalValid);
    }

    /**
     * Updates emptiness view
     * @param showTable should we show trade list or not.
     * @param underList do we draw under list or on an empty list.
     */
    private void updateEmptyState(boolean showTable, boolean underList)
    {
        // Does nothing until the fragment view exists and all five views are found in the layout.
        final View fragmentView = getView();
        if(fragmentView == null) return;

        // views
        View trades = fragmentView.findViewById(R.id.trades);
        View no_trades = fragmentView.findViewById(R.id.empty_list);
        View no_content = fragmentView.findViewById(R.id.no_content);
        View placer = fragmentView.findViewById(R.id.header_placer);
        View view_holder = fragmentView.findViewById(R.id.header_bottom);
        if(trades == null || no_trades == null || no_content == null || placer == null || view_holder == null)
            return;

        // No data: phones replace the list with the no-content view, while tablets keep the list
        // visible and hide the no-content view. The header placer is hidden in both cases. On
        // phones the early return skips the work when the no-content view is already showing.
        if(!showTable) {
            if(!DeviceUtils.isTablet() && no_content.getVisibility() == View.VISIBLE)
                return;
            trades.setVisibility(DeviceUtils.isTablet()?View.VISIBLE:View.GONE);
            no_trades.setVisibility(View.GONE);
            no_content.setVisibility(DeviceUtils.isTablet() ? View.GONE : View.VISIBLE);
            // invisible update of header table
            placer.setVisibility(View.GONE);
        } else {
            // Data available: the list is shown, and on phones an empty adapter (underList true)
            // shows the empty-list view beneath the header. A non-empty list hides that view, and
            // visibility is changed only when it differs. The tablet column header appears only
            // when the adapter has more than one item.
            no_content.setVisibility(View.GONE);
            if(trades.getVisibility() != View.VISIBLE) trades.setVisibility(View.VISIBLE);
            if(underList && !DeviceUtils.isTablet() && no_trades.getVisibility() != View.VISIBLE)
                no_trades.setVisibility(View.VISIBLE);
            else if(!underList && no_trades.getVisibility() == View.VISIBLE)
                no_trades.setVisibility(View.GONE);

            // update header table if needed
            placer.setVisibility(DeviceUtils.isTablet() && tradeAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        }
        // The bottom header holder copies the placer's visibility in both branches.
        view_holder.setVisibility(placer.getVisibility());
    }

    /**
     * Redraw positions and orders in contrast of different filter
     */
    private void refreshTrades()
    {
        // On phones the header's updateInfo result gates everything: false means no data, so the
        // adapter is not reloaded and the no-content state is shown.
        final TradeInfoHeaderView header = tradeHeader;
        if (header != null)
        {
            // refresh table header values
            if (!header.updateInfo())
            {
                updateEmptyState(false, false);
                return;
            }
        }
        // refresh adapter data
        final TradeListAdapter adapter = tradeAdapter;
        if(adapter != null)
        {
            // Both lists are reloaded before isAvailable and isEmpty are queried, so the
            // visibility chosen reflects fresh data.
            adapter.refreshPositions();
            adapter.refreshOrders();
            if(!adapter.isAvailable())
                updateEmptyState(false, false);
            else
                updateEmptyState(true, adapter.isEmpty());
        }
    }

    /**
     * Adds bottom toolbar items (phones only)
     */
    @Override
    public void addMenuItems(Menu bottomToolbarMenu, MenuInflater menuInflater)
    {
        // Tablets get no bottom toolbar items, and nothing is added without a current terminal.
        // The deposit and withdrawal URLs are rebuilt here for the current account, and the
        // balance menu later reads them.
        TerminalTrade t = Terminal.current();
        if(t == null || DeviceUtils.isTablet()) return;
        AccountRecord account = AccountsBase.getInstance().accountCurrent();
        ConGroupRecord group = t.conGroupOf(account);
        // A missing group or an empty template leaves the URL null, which drops the matching
        // balance entry.
        depositUrl = group == null || TextUtils.isEmpty(group.deposit_url) ? null : AccountUrlBuilder.buildUrl(account, group.deposit_url);
        withdrawalUrl = group == null || TextUtils.isEmpty(group.withdrawal_url) ? null : AccountUrlBuilder.buildUrl(account, group.withdrawal_url);

        // balance - only on smartphones
	    if(hasTransferUrls())
	    {
		    final MenuItem balance = bottomToolbarMenu.add(0, R.id.menu_deposit, 1, R.string.bottom_menu_title_balance);
		    balance.setIcon(loadIconDrawable(R.drawable.ic_deposit));
		    balance.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	    }
        // sorting
        final MenuItem posSort = bottomToolbarMenu.add(0, R.id.menu_history_sort, 1, R.string.sort);
        posSort.setIcon(loadIconDrawable(R.drawable.ic_sort));
        posSort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	    // others
        final MenuItem newOrder = bottomToolbarMenu.add(0, R.id.menu_new_order, 1, R.string.new_order);
	    // The enabled state reflects tradeAllowed at the time the menu is built.
	    newOrder.setEnabled((t.tradeAllowed()));
        newOrder.setIcon(loadIconDrawable(R.drawable.ic_new_order));
        newOrder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Redraws the list row at the given adapter position
     * @param id adapter position of the row
     */
    @Override
    public void onRowChanged(int id)
    {
	    // Maps an adapter position to a visible child index: subtract the list position of the
	    // first visible child, then add one on phones for the header. Example on a phone: id 5
	    // with first visible position 3 gives child 3. Indexes outside the child range make
	    // getChildAt return null, which the null check below covers.
	    if(tradeList != null)
	    {
		    final int childCount = tradeList.getChildCount();// visible row count
		    if(childCount == 0)
			    return;
		    // get visible window on the table
		    int visibleRows = id - tradeList.getPositionForView(tradeList.getChildAt(0));
		    // phones have a header view in the list
		    if(!DeviceUtils.isTablet()) visibleRows++;
		    if(visibleRows > childCount)
			    return;
		    View row = tradeList.getChildAt(visibleRows);
		    if(row != null)
		    {
			    // The row container is invalidated first. On phones the nested record view is then
			    // looked up, and each view is redrawn by the method its type offers.
			    row.invalidate();
			    // on phones the record view is nested in the row
			    if(!DeviceUtils.isTablet())
				    row = row.findViewById(R.id.trade_record);
			    if(row != null) // got record or label, so check type
			    {
				    if(row instanceof TradeRowView) // record for smartphone (label correct too)
					    ((TradeRowView) row).redraw();
				    else if(row instanceof TradeRecordView) // record for tablet
					    ((TradeRecordView) row).invalidate();
			    }
		    }
	    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items are handled only when the host activity implements TradeActionListener; otherwise
        // the method returns false.
        if(item == null) return false;

        Activity activity = getActivity();
        if(activity == null || !(activity instanceof TradeActionListener))
            return false;
        try
        {
            TradeActionListener listener = (TradeActionListener) activity;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position is a ListView position, and getTradeItem removes the phone header
            // offset from it.
            final int readIndex = info.position;

            // Each action casts the item to the type its menu was built for in
            // onCreateContextMenu. A mismatch raises ClassCastException, and the catch below logs
            // it to the journal and returns false.
            switch(item.getItemId())
            {
                case R.id.menu_close: // close position
                    // close position
                    TradePosition position = (TradePosition) getTradeItem(readIndex);
                    if(position != null)
                        listener.closePosition(position.symbol, position.id);
                    return true;
                case R.id.menu_close_by: // close position by
                    // close position
                    TradePosition position2 = (TradePosition) getTradeItem(readIndex);
                    if(position2 != null)
                        listener.closePositionBy(position2.symbol, position2.id);
                    return true;
                case R.id.menu_modify:
                    // modify
                    TradeOrder order = (TradeOrder) getTradeItem(readIndex);
                    if(order != null)
                        listener.modifyOrder(order.order);
                    return true;
                case R.id.menu_sltp: // modify position
                    // modify
                    TradePosition position3 = (TradePosition) getTradeItem(readIndex);
                    if(position3 != null)
                        listener.modifyStops(position3.symbol, position3.id);
                    return true;
                case R.id.menu_delete: // delete order
                    // delete
                    TradeOrder del_order = (TradeOrder) getTradeItem(readIndex);
                    if(del_order != null)
                        listener.deleteOrder(del_order.order);
                    return true;
                // Sets the record's symbol on the chart currently selected in history and opens
                // the chart screen. The item is not reported as consumed, so the method falls
                // through to return false.
                case R.id.menu_chart:
	            {
	                Terminal t = Terminal.current();
                    final Object record = getTradeItem(readIndex);
                    String symbol = null;
                    if(record instanceof TradePosition)
                        symbol = ((TradePosition) record).symbol;
                    if(record instanceof TradeOrder)
                        symbol = ((TradeOrder) record).symbol;
                    if(t != null && symbol != null)
                    {
	                    SymbolInfo info2 = t.symbolsInfo(symbol);
	                    if(info2 != null)
                        {
                            t.historyChartSymbol(t.historySelectedChart(), (int) info2.id);
                            openScreenWith(MainScreen.CHART, null);
                        }
                    }
                    // not consumed - return false at the end
                    break;
                }
                // A position passes its symbol and id to newOrderFromPosition, while an order
                // opens a plain new order for its symbol.
                case R.id.menu_new_bases_order:
                    // modify
                    Object order2 = getTradeItem(readIndex);
                    // send signal to create new order from position
                    if(order2 instanceof TradePosition)
                    {
                        TradePosition item2 = (TradePosition) order2;
                        listener.newOrderFromPosition(item2.symbol, item2.id);
                    }
                    // send signal to create new order from order
                    if(order2 instanceof TradeOrder)
                        listener.openNewOrder(((TradeOrder) order2).symbol);
                    return true;
            }
        } catch (ClassCastException | NullPointerException e) {
            // Failures are written to the journal under "Terminal" with text naming the attempted
            // operation, and the method then returns false.
            StringBuilder op = new StringBuilder("failed to do operation ");
            switch(item.getItemId())
            {
                case R.id.menu_close: // close position
                    // close position
                    op.append("(close position)");
                case R.id.menu_new_bases_order:// new order with context menu of positions
                    // modify
                    op.append("(new bases order)");
                case R.id.menu_sltp: // modify position
                    // modify
                    op.append("(change sl/tp)");
                case R.id.menu_modify:
                    // modify
                    op.append("(modify order)");
                case R.id.menu_delete: // delete order
                    // delete
                    op.append("(delete order)");
            }
            Journal.add("Terminal", op.toString());
        }
	    return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Converts the menu position to an adapter position the same way getTradeItem does. On a
        // phone the header row yields -1, and no menu is built for it.
        AdapterView.AdapterContextMenuInfo cmInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Activity activity = getActivity();

        int menuIndex = cmInfo.position;
        if(!DeviceUtils.isTablet())
            menuIndex--;

        TerminalTrade t = Terminal.current();
        if(t == null || activity == null || menuIndex < 0) return;

        final boolean tradeCheck = t.tradeAllowed();

        // Rows of view types 0, 2, 4 and 5 get no menu; any other type is treated as a position or
        // an order record.
        final int type = tradeAdapter.getItemViewType(menuIndex);
        if(type != 0 && type != 4 && type != 5 && type != 2) {
            Object record = tradeAdapter.getItem(menuIndex);
            if(record == null) return;

            // add pos menu items
            if(record instanceof TradePosition) {
	            TradePosition position = (TradePosition)record;
                // A fresh record view bound to this item becomes the menu header. It is kept in
                // activeRecordView so tradesChangedListener can invalidate it while the menu is
                // open.
                activeRecordView = new TradePositionView(getActivity());
                activeRecordView.setTag(record);
                activeRecordView.updateLayoutHeight();
                menu.setHeaderView(activeRecordView);
                // Items stay visible but are disabled when trading is not allowed or the
                // position's own flags forbid the action.
                menu.add(0, R.id.menu_close, 1, R.string.position_close).setEnabled(tradeCheck && position.canTrade);
	            // Close-by is offered only for action values up to 1, and only when the terminal
	            // reports close-by enabled for this position.
	            if(position.action <= 1)
	            {
		            if(t.tradeIsCloseByEnabled(position.symbol, position.id))
		            {
			            final MenuItem closeBy = menu.add(0, R.id.menu_close_by, 1, R.string.position_close_by);
			            closeBy.setEnabled(tradeCheck);
		            }
	            }
                menu.add(0, R.id.menu_sltp, 1, R.string.position_modify).setEnabled(tradeCheck && position.canModify);
                menu.add(0, R.id.menu_new_bases_order, 1, R.string.position_trade).setEnabled(tradeCheck && position.canTrade);
                menu.add(0, R.id.menu_chart, 1, R.string.chart);
            } else {// order -> adding menu items
                activeRecordView = new TradeOrderView(getActivity());
                activeRecordView.setTag(record);
                activeRecordView.updateLayoutHeight();
                menu.setHeaderView(activeRecordView);
	            TradeOrder order = (TradeOrder)record;
                menu.add(0, R.id.menu_delete, 1, R.string.order_delete).setEnabled(tradeCheck);
                menu.add(0, R.id.menu_modify, 1, R.string.order_modify).setEnabled(tradeCheck && order.canModify);
                menu.add(0, R.id.menu_new_bases_order, 1, R.string.position_trade).setEnabled(tradeCheck);
                menu.add(0, R.id.menu_chart, 1, R.string.chart);
            }
            if(activeRecordView != null)
                activeRecordView.setDrawing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_trade, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the list makes onRowChanged ignore rows after the view is gone; the adapter and
        // header are replaced on the next onViewCreated.
        tradeList = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l)
    {
        // Tablets act on the column that was touched, while phones toggle the row between
        // collapsed and expanded.
        if(view == null) return;

        // proceed with tablet needs
        if(DeviceUtils.isTablet() && tradeAdapter != null)
        {
            final Activity activity = getActivity();
            TradeActionListener listener;
            if(activity instanceof TradeActionListener)
                listener = (TradeActionListener)activity;
            else
                listener = null;
            FragmentManager manager = getFragmentManager();
            if (manager == null) return;

            // click on position
            final Object record = view.getTag();
            if (record instanceof TradePosition)
            {
	            TradePosition position = (TradePosition) record;

                // The adapter remembers the last touched column. Action 1 modifies stops and
                // action 2 closes the position, while asset positions never take either shortcut
                // and fall through to the details popup.
                int overlay = tradeAdapter.getColumnAction(tradeAdapter.getTouchedColumn());
                if(overlay == 1 && !position.isAsset)
                {// update stops
                    if(listener != null)
                        listener.modifyStops(position.symbol, position.id);
                }
                else if(overlay == 2 && !position.isAsset)
                {// close position
                    if(listener != null)
                        listener.closePosition(position.symbol, position.id);
                }
                else
                {// show details
                    // The popup is centred on the touch x and placed above the row: x = touchX -
                    // popupWidth / 2, y = -(popupHeight + rowHeight). Example: a touch at 300 with
                    // a 200-wide popup gives x = 200.
                    TradeDetailsPopup details = new TradeDetailsPopup(activity, listener);
                    details.showPosition(position, false);
                    View content = details.getContentView();
                    BaseActivity anchor = (MainActivity) getActivity();
                    if(anchor != null && content != null)
                        anchor.anchorPopupWithOffset(details, view,
                                               tradeAdapter.getTouchX() - content.getMeasuredWidth() / 2,
                                               -content.getMeasuredHeight() - view.getMeasuredHeight());
                }
            }
            else if (record instanceof TradeOrder) {
	            TradeOrder order = (TradeOrder) record;

                int overlay = tradeAdapter.getColumnAction(tradeAdapter.getTouchedColumn());
                // For orders, action 1 edits and action 2 deletes; no asset check applies here.
                if (overlay == 1) {
                    // edit
                    if (listener != null)
                        listener.modifyOrder(order.order);
                } else if (overlay == 2) {
                    // delete
                    if (listener != null)
                        listener.deleteOrder(order.order);
                } else {
                    // show details
                    TradeDetailsPopup details = new TradeDetailsPopup(activity, listener);
                    details.showOrder(order, false);
                    View content = details.getContentView();
                    BaseActivity anchor = (MainActivity) getActivity();
                    if (anchor != null && content != null)
                        anchor.anchorPopupWithOffset(details, view,
                                tradeAdapter.getTouchX() - content.getMeasuredWidth() / 2,
                                -content.getMeasuredHeight() - view.getMeasuredHeight());
                }
            }
        }
        else
        {
            // proceed with smartphone needs
            view = view.findViewById(R.id.trade_record);
            // The new expanded state is stored in the adapter, keyed by the record, as well as on
            // the view.
            if(view == null) return;
            if(view instanceof TradeRecordView)
            {
                final TradeRecordView item = (TradeRecordView) view;
                item.toggleExpanded();
                Object tag = item.getTag();
                if(tag instanceof TradePosition)
                    tradeAdapter.setPositionExpanded((TradePosition)tag, item.isExpanded());
                else if(tag instanceof TradeOrder)
                    tradeAdapter.setOrderExpanded((TradeOrder)tag, item.isExpanded());

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item once attached, including ids this switch does not handle.
        Activity activity = getActivity();
        if(activity == null) return false;

        int itemId = item.getItemId();
        switch (itemId) {
            // A null dialog means the activity had no resources, and nothing is shown.
            case R.id.menu_deposit: {
                ActionDialog balance = createBalanceMenu();
                if (balance != null)
                    balance.show(getActivity());
            }
            break;
            case R.id.menu_new_order: // phones only option
                // creating new order
                if (activity instanceof SelectedFragment.SymbolActions) // we can add new order
                {
                    SelectedFragment.SymbolActions listener = (SelectedFragment.SymbolActions) getActivity();
                    listener.openNewOrder(Settings.getString("Trade.Symbol", null));
                }
                break;
            case R.id.menu_history_sort: // only on phones
                // choosing one of possible ways of sorting
                // show and update sorting view
                View anchor = activity.findViewById(R.id.menu_history_sort); // we don't know actual view of item, but this id exists
                // The popup is rebuilt on every tap, but sortOptions is reused so the sort state
                // persists between taps.
                ListPopup sortMenu = new ListPopup(activity);

                // get sort options
                if (sortOptions == null)
                    sortOptions = new SortAdapter(activity, 3);
                sortMenu.setAdapter(sortOptions);

                sortMenu.setOnItemSelectListener(new ListPopup.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int index)
                    {
                        Terminal t = Terminal.current();
                        if (t == null) return;
                        SortAdapter.SortItem sort = (SortAdapter.SortItem) sortOptions.getItem(index);
                        if (sort == null) return;
                        // Each pick inverts the current reversed flag, whatever mode is chosen.
                        // Example: reversed false, picking a mode gives that mode reversed true,
                        // and picking again gives false. The adapter then re-sorts with the new
                        // state.
                        sortOptions.setSortState(sort.mode, !sortOptions.isReversed());

                        // refresh data
                        tradeAdapter.setSortMode(sort.mode, sortOptions.isReversed());
                    }
                });
                showPopupAt(sortMenu, anchor);
        }
        // The item is reported as consumed even when nothing was opened.
        return true;
    }

    /**
     * Subscribes to events from terminal
     */
    @Override
    public void onStart()
    {
        super.onStart();

        new TradeInfoRecord();
        setTitle(getString(R.string.tab_trade));
        if(!DeviceUtils.isTablet())
            enableDrawer();
        // These subscriptions are paired one for one with the unsubscriptions in onStop. The
        // refreshTrades call below picks up anything that changed while the screen was stopped.
        Publisher.subscribe((short) 29, tradesChangedListener);
        Publisher.subscribe((short) 2, refreshListener);
        Publisher.subscribe((short) 1, updateListener);

        refreshTrades();
    }

    /**
     * Clears subscription to events from terminal
     */
    @Override
    public void onStop()
    {
        super.onStop();

        Publisher.unsubscribe((short) 29, tradesChangedListener);
        Publisher.unsubscribe((short) 2, refreshListener);
	    Publisher.unsubscribe((short) 1, updateListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // creating swipe list of trades
        Context context = view.getContext();
        // set adapter for positions and orders list
        tradeAdapter = new TradeListAdapter(context);
        // Drops any context menu header left from a previous view, so trade events no longer
        // invalidate it.
        activeRecordView = null;
        tradeList = view.findViewById(R.id.trades);
        if (tradeList != null)
        {
            // Phones add the info header as a non-selectable first row, which causes the one-row
            // shift used elsewhere, and register the list for context menus. Tablets instead read
            // the sort state from settings and mount the adapter's column header above the list.
            if(!DeviceUtils.isTablet())
            {
                // create header only on phones
                tradeHeader = new TradeInfoHeaderView(context);
                tradeList.addHeaderView(tradeHeader, null, false);
                registerForContextMenu(tradeList);

                // update sorting variants
                sortOptions = new SortAdapter(context, 3);
                tradeAdapter.setSortMode(sortOptions.getSortMode(), sortOptions.isReversed());
            }
            else// tablets have special sort values
            {
                // Defaults to mode 2 ascending when the settings were never stored.
                tradeAdapter.setSortMode(Settings.getInt("Trade.SortMode", 2),
                               Settings.getBoolean("Trade.SortDirection", false));
                // get layout for table header
                ViewGroup placer = view.findViewById(R.id.header_placer);
                if(placer != null)
                    placer.addView(tradeAdapter.getHeaderView());
            }
            tradeList.setAdapter(tradeAdapter);
            tradeList.setOnItemClickListener(this);
	        // The adapter calls back into this fragment, for example through onRowChanged, to
	        // redraw single rows.
	        tradeAdapter.setListener(this);
        }

        // creating touch listener for phones
        if(!DeviceUtils.isTablet())
        {
            // Only phones get swipe row buttons, and the id passed in names the button that the
            // base listener treats as delete.
            final RowButtonsTouchListener touchListener = new RowButtonsTouchListener(tradeList, R.id.delete_button);
            tradeList.setOnTouchListener(touchListener);
        }

        // tracking
	    AnalyticsEvents.WindowEvent.TRADE.track();
    }

    /**
     * Helps to intercept and understand swipe actions in this screen
     */
	private class RowButtonsTouchListener extends SwipeRowListener
    {
        /**
         * Swipe handler that shows or hides each revealed button by record type and trade state,
         * and forwards button clicks to TradeActionListener.
         */
        public RowButtonsTouchListener(ListView listView, int deleteButtonId)
        {
            super(listView, deleteButtonId);
        }

        @Override
        public void updateRowButtons(View container, int position)
        {
            // position goes through getTradeItem, which removes the phone header row; header rows
            // give a null record and therefore no symbol.
            super.updateRowButtons(container, position);
            Terminal t = Terminal.current();
            // get symbol name to check if that is tradable or not
            Object record = getTradeItem(position);
            final boolean isPos = record instanceof TradePosition;
            String symbol = null;
            if(isPos)
                symbol = ((TradePosition)record).symbol;
            else if(record instanceof TradeOrder)
                symbol = ((TradeOrder)record).symbol;
            // The trade buttons need network status value 4, a symbol, trade permission and a
            // tradable symbol; a missing terminal counts as not connected.
            final boolean connected = (t != null && t.networkConnectionStatus() == 4);
            final boolean tradable = connected && symbol != null && t.tradeAllowed() && t.selectedIsTradable(symbol);
            if(container == null || !(container instanceof ViewGroup)) return;
            ViewGroup parent = (ViewGroup)container;
            boolean hide = false;
            View button;
            // Only the five listed button ids are changed; other children skip via continue and
            // keep their visibility.
            for(int i = 0; i < parent.getChildCount(); i++)
            {
                button = parent.getChildAt(i);
                if(button == null) continue;
                hide = false;
                switch(button.getId())
                {
                    case R.id.add:
                    case R.id.close:
                    case R.id.edit:
                        if(!tradable) hide = true;
                        break;
                    case R.id.close_by:
                        // Close-by also needs a position with close-by enabled, and the
                        // short-circuit keeps the position cast from running for orders.
                        if(!tradable || !isPos || !t.tradeIsCloseByEnabled(symbol, ((TradePosition)record).id))
                            hide = true;
                        break;
                    case R.id.to_book:
                        // stop if no book available
	                    SymbolInfo info = connected ? t.symbolsInfo(symbol) : null;
	                    if(info == null || info.bookDepth <= 0)
                            hide = true;
                        break;
                    default:
                        // other views keep their visibility
                        continue;
                }
                button.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onRowButtonClick(View button, int position)
        {
            // When the position, adapter or host listener is unusable, the click goes straight to
            // the base handler.
            Activity activity = getActivity();
            // do work only if all things are valid
            if(button == null || position < 0 || tradeAdapter == null ||
               activity == null || !(activity instanceof TradeActionListener)) {
                super.onRowButtonClick(button, position);
                return;
            }
            TradeActionListener listener = (TradeActionListener)activity;
            Object record = getTradeItem(position);
            final boolean isPosition = record instanceof TradePosition;
            String symbol = null;
            if(isPosition)
                symbol = ((TradePosition)record).symbol;
            else if(record instanceof TradeOrder)
                symbol = ((TradeOrder)record).symbol;

            switch(button.getId())
            {
                case R.id.add:
                    if(isPosition) {
                        TradePosition position2 = (TradePosition) record;
                        listener.newOrderFromPosition(position2.symbol, position2.id);
                    }
                    break;
                case R.id.edit:
                    if(record instanceof TradeOrder)// edit order
                        listener.modifyOrder(((TradeOrder)record).order);
                    else if(isPosition) {// edit stops (modify)
                        TradePosition position2 = (TradePosition) record;
                        listener.modifyStops(position2.symbol, position2.id);
                    }
                    break;
                case R.id.close_by:
                    if(isPosition) {
                        TradePosition position2 = (TradePosition) record;
                        listener.closePositionBy(position2.symbol, position2.id);
                    }
                    break;
                // The same close button deletes orders and closes positions, chosen by the record
                // type.
                case R.id.close:
                    if(record != null && (record instanceof  TradeOrder))// delete order
                        listener.deleteOrder(((TradeOrder)record).order);
                    else if(isPosition) {// close position
                        TradePosition position2 = (TradePosition) record;
                        listener.closePosition(position2.symbol, position2.id);
                    }
                    break;
                case R.id.to_chart:
                    // we change symbol for selected chart and open the chart screen
	                {
		                Terminal terminal = Terminal.current();
		                if(terminal != null)
		                {
			                SymbolInfo info2 = terminal.symbolsInfo(symbol);
			                if (info2 != null)
			                {
				                terminal.historyChartSymbol(terminal.historySelectedChart(), (int) info2.id);
				                openScreenWith(MainScreen.CHART, null);
			                }
		                }
		                break;
	                }
                // The symbol reaches the book screen as the "symbol" argument, and header rows
                // with no symbol open nothing.
                case R.id.to_book:
                    // open book screen for this symbol
                    if(symbol != null)
                    {
                        Bundle bookArgs = new Bundle();
                        bookArgs.putString("symbol", symbol);
                        openScreenWith(MainScreen.BOOKS, bookArgs);
                    }
                    break;
                // The delete button returns without calling the base handler, unlike every other
                // id.
                case R.id.delete_button:
                    return;
            }
            // Every other button, including ids this switch does not handle, reaches the base
            // handler after its action runs.
            super.onRowButtonClick(button, position);
        }


    }// end selection row listener
}

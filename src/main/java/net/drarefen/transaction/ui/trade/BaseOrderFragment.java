package net.drarefen.transaction.ui.trade;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.widgets.TickChartView;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/** Base fragment used in charts browsing and order placement.
 * It implements simple quotes info line, switching between portrait and
 * landscape modes and default trade transaction handling.
 */
public abstract class BaseOrderFragment extends BaseFragment implements MessageHandler {
    /** Trade transaction associated with this fragment */
    protected TradeAction tradeTransaction;
    /** Selected symbol price updates */
    protected SelectedRecord selectedRecord;
    /** Layout views for changing visibility based on hardware type and orientation */
    private View quotesView = null;
    private TickChartView tickChart = null;
    /** Creates an instance of the BaseOrderFragment base fragment */
    public BaseOrderFragment() {
        // Both constructors pass 2 to BaseFragment. The only difference is whether a tracking flag
        // is given explicitly.
        super(2);
    }
    public BaseOrderFragment(boolean track) {
        super(2, track);
    }
    /** Called after selected symbol quotes got updated */
    protected void onRecordUpdated() {
    }
    /** Updates all views which can change based on orientation.
     * With exception to tablet devices.
     */
    private void updateLayoutForOrientation() {
        // get device orientation
        boolean landscape = false;
        // getResources() throws IllegalStateException while the fragment is detached. landscape
        // then stays false, so the portrait visibility is applied.
        try {
            landscape = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
        } catch(IllegalStateException e) {
            Journal.add("Charts", "get screen orientation failed [" + e.getMessage() + "]");
        }
        // get views
        View view = getView();
        // getView() is null before the view exists or after it is destroyed. The spacing view is
        // then left untouched.
        View spacing = view == null ? null : view.findViewById(R.id.spacing);
        // skip tablet devices
        if(!DeviceUtils.isTablet()) {
            // visibility of controls which can change visibility
            if(tickChart != null)
                tickChart.setVisibility(landscape ? View.GONE : View.VISIBLE);
            if(spacing != null)
                spacing.setVisibility(landscape ? View.VISIBLE : View.GONE);
        }
    }
    /** Ask for trade transaction submission */
    protected void submitOrder() {
        if(tradeTransaction == null)
            { handleBack(); return; }
        // compare current action to possible next, reset stops if required
        BaseOrderFragment.resetStopsForAction(tradeTransaction);
        Settings.putString("Trade.Symbol", tradeTransaction.symbol);
        // Volume is remembered as the next default only for a nonzero, non-closing action whose
        // code is neither 6 nor 7. loadFromArguments reads it back for new transactions.
        if(tradeTransaction.volume != 0L && !tradeTransaction.isClose() &&
                tradeTransaction.action != 6 &&
                tradeTransaction.action != 7)
            Settings.putLong("Trade.Volume", tradeTransaction.volume);
        // Deviation is narrowed to int. loadFromArguments reads it back and applies it to every
        // transaction it loads.
        Settings.putInt("Trade.Deviation", (int)tradeTransaction.deviation);
        Bundle args = new Bundle();
        // parent_fragment is forwarded so the order-send screen gets the same parent this fragment
        // received.
        Bundle myArgs = getArguments();
        // The parcelled transaction already has its stops adjusted by resetStopsForAction.
        args.putParcelable("trade_transaction", tradeTransaction);
        if(myArgs != null)
            args.putString("parent_fragment", myArgs.getString("parent_fragment"));
        // record statistics
        if(Terminal.current() != null) {
            // A close is logged as "close" whatever its type. Types other than 0 and 1 log
            // nothing.
            if(tradeTransaction.isClose())
                ApiService.logValue("close", getScreenTitle());
            else if(tradeTransaction.type == 0)
                ApiService.logValue("buy", getScreenTitle());
            else if(tradeTransaction.type == 1)
                ApiService.logValue("sell", getScreenTitle());
        }
        openScreenWith(MainScreen.ORDER_SEND, args);
    }
    protected void updateChartSymbol(SymbolInfo symbol)
    {
        // Layouts without R.id.tick_chart leave tickChart null, making this a no-op. Otherwise
        // symbol must be non-null.
        if(tickChart == null)
            return;
        tickChart.setCurrentSymbol(symbol.id);
        tickChart.addTick(selectedRecord);
    }
    /** Set view containing selected symbol quotes to display */
    protected void setQuotesRecord(SelectedRecord record)
    {
        // The record reaches the quotes view only through its tag.
        if(quotesView != null)
            quotesView.setTag(record);
    }
    /** Removes stops from the trade action depending on its action type
     * and the current position on its symbol (not on hedging accounts).
     */
    protected static void resetStopsForAction(TradeAction action)
    {
        // check existing position
        if(action == null)
            return;
        Terminal terminal = Terminal.current();
        if(terminal == null)
            return;
        // On hedging accounts no position is looked up. position stays null, so every clearStops
        // helper returns without touching the stops.
        TradePosition position = terminal.tradeAllowedHedge() ?
                null : terminal.tradePositionGet(action.symbol, action.position);
        // update stops for different action types
        switch(action.action) {
            // Action codes other than 1 to 4 keep their stops.
            case 1:
                clearStopsOnFullClose(action, terminal, position);
                break;
            case 2:
                clearStopsOnOpposite(action, terminal, position);
                break;
            case 3:
                clearStopsOnPartialClose(action, terminal, position);
                break;
            case 4:
                clearStopsOnHedge(action, terminal, position);
                break;
        }
    }
    /** Removes stops if action volume equals position volume, or if the
     * position has the same stops and no more volume than the action.
     */
    protected static void clearStopsOnPartialClose(TradeAction action,
            Terminal terminal, TradePosition position)
    {
        // Without an existing position the stops are kept.
        if(action == null || terminal == null || position == null)
            return;
        // Equal volume clears the stops whatever side the position is on.
        if(action.volume == position.volume) {
            action.tp = 0.0;
            action.sl = 0.0;
        }
        // The opposite side: type 0 maps to position action 1, any other type to 0.
        int newPositionType = action.type == 0 ? 1 : 0;
        // Stops are also cleared when the position is on the opposite side, the action volume is
        // at least the position volume, and both stops match exactly. The stops are compared as
        // doubles with ==. Example: position 1.0 lot with sl 1.1 and tp 1.2, action 2.0 lots with
        // the same sl and tp, so both stops become 0.
        if(position.action == newPositionType && action.volume >= position.volume &&
                action.sl == position.sl && action.tp == position.tp) {
            action.tp = 0.0;
            action.sl = 0.0;
        }
    }
    /** Removes stops when closing opposite position of same volume, or
     * when action volume is larger than position volume with same stops.
     */
    protected static void clearStopsOnOpposite(TradeAction action, Terminal terminal,
            TradePosition position)
    {
        if(action == null || terminal == null || position == null)
            return;
        int newPositionAction = action.type == 0 ? 1 : 0;
        // An empty or same-side position keeps its stops. Both rules below apply only after this
        // check. The second rule needs strictly greater volume, since equal volume is handled
        // first.
        if(position.volume == 0 || position.action != newPositionAction)
            return;
        // same volume
        if(action.volume == position.volume) {
            action.tp = 0.0;
            action.sl = 0.0;
        }
        // different lots, but same stops
        if(action.volume > position.volume && action.sl == position.sl &&
                action.tp == position.tp) {
            action.tp = 0.0;
            action.sl = 0.0;
        }
    }
    /** Removes stops when closing opposite position of same volume, or
     * when action volume is larger than position volume with same stops.
     */
    protected static void clearStopsOnFullClose(TradeAction action, Terminal terminal,
            TradePosition position)
    {
        if(action == null || terminal == null || position == null)
            return;
        int newPositionAction = action.type == 0 ? 1 : 0;
        // Same side check and rules as clearStopsOnOpposite.
        if(position.volume == 0 || position.action != newPositionAction)
            return;
        // same volume
        if(action.volume == position.volume)
        {
            action.tp = 0.0;
            action.sl = 0.0;
        }
        // different lots, but same stops
        if(action.volume > position.volume && action.sl == position.sl &&
                action.tp == position.tp)
        {
            action.tp = 0.0;
            action.sl = 0.0;
        }
    }
    /** Removes stops if action volume equals position volume, or if the
     * position has the same stops and no more volume than the action.
     */
    protected static void clearStopsOnHedge(TradeAction action, Terminal terminal,
            TradePosition position)
    {
        if(action == null || terminal == null || position == null)
            return;
        // same volume as current position
        if(action.volume == position.volume) {
            action.tp = 0.0;
            action.sl = 0.0;
        }
        // same stops when lots not less than current position
        int newPositionType = action.type == 0 ? 1 : 0;
        // Same rule as in clearStopsOnPartialClose: the volume must be at least the position
        // volume.
        if(position.action == newPositionType && action.volume >= position.volume &&
                action.sl == position.sl && action.tp == position.tp) {
            action.tp = 0.0;
            action.sl = 0.0;
        }
    }
    @Override
    public void onMessage(int id, int code, Object data)
    {
        TerminalSelected terminal = Terminal.current();
        // Messages arriving without a terminal or a selected symbol are ignored.
        if(terminal == null || selectedRecord == null)
            return;
        // update chart tick counter
        if(id == selectedRecord.id && terminal.selectedUpdate(selectedRecord)) {
            // Only a message for this record that selectedUpdate accepts feeds the chart and
            // onRecordUpdated. The quotes view redraws on every message.
            if (tickChart != null)
                tickChart.addTick(selectedRecord);
            onRecordUpdated();
        }
        // invalidate line view
        if(quotesView != null)
            quotesView.invalidate();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // The subscription to message 19 lives only between onResume and onPause, so a paused
        // fragment gets no quote messages.
        Publisher.unsubscribe((short) 19, this);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        Publisher.subscribe((short) 19, this);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // remember quotes view, set orientation behavior
        quotesView = view.findViewById(R.id.quotes);
        updateLayoutForOrientation();
        // get data for display from arguments
        if(!loadFromArguments(getArguments()))
            openScreenSimple(MainScreen.ACCOUNTS_LIST);
        // get tick chart and pass trade transaction to it
        tickChart = (TickChartView)view.findViewById(R.id.tick_chart);
        // tradeTransaction can still be null if loadFromArguments returned before creating one.
        if(tickChart != null)
            tickChart.setTradeParams(tradeTransaction);
    }
    protected void invalidateChart()
    {
        if(tickChart != null)
            tickChart.invalidate();
    }
    /** Loads trade transaction and symbol to display from fragment arguments. */
    protected boolean loadFromArguments(Bundle arguments)
    {
        // With no arguments or no terminal, false is returned and tradeTransaction is left as it
        // was.
        if(arguments == null)
            return false;
        // get terminal
        Terminal terminal = Terminal.current();
        if(terminal == null)
            return false;
        // get trade transaction from symbol
        String symbol;
        if(arguments.containsKey("trade_transaction")) {
            tradeTransaction = (TradeAction)((TradeAction)arguments.
                    getParcelable("trade_transaction")).clone();
            symbol = tradeTransaction.symbol;
        } else {
            tradeTransaction = new TradeAction();
            tradeTransaction.symbol = arguments.getString("symbol");
            // With no symbol argument, the selected history chart's symbol is looked up.
            // tradeTransaction.symbol stays null until a record is found.
            if(tradeTransaction.symbol == null)
                symbol = terminal.historyChartSymbol(
                        terminal.historySelectedChart());
            else
                symbol = tradeTransaction.symbol;
            // A new transaction takes the saved Trade.Volume, falling back to 100000000 when
            // nothing is saved.
            if(tradeTransaction.volume <= 0)
                tradeTransaction.volume = Settings.
                        getLong("Trade.Volume", 100000000L);
        }
        // get selected symbol info
        selectedRecord = terminal.selectedGet(symbol);
        // The found record's symbol replaces the requested one.
        if (selectedRecord != null)
            tradeTransaction.symbol = selectedRecord.symbol;
        // get symbol of first visible symbol
        List<SelectedRecord> selectedRecords = new ArrayList<>();
        // If the lookup failed or no symbol is set, the first selected record is used. An empty
        // list leaves selectedRecord null.
        if((selectedRecord == null || tradeTransaction.symbol == null) &&
                terminal.selectedGet(selectedRecords))
        {
            selectedRecord = selectedRecords.size() > 0 ? selectedRecords.get(0) : null;
            if(selectedRecord != null)
                tradeTransaction.symbol = selectedRecord.symbol;
        }
        // get trade deviation
        tradeTransaction.deviation = Settings.getInt("Trade.Deviation", 0);
        // False means no symbol could be resolved. onViewCreated then opens the accounts list.
        return selectedRecord != null;
    }
}

/*
 * Shows the market depth for one symbol next to an order ticket: volume, stop loss and take profit
 * fields, buy, sell and close buttons, and a list of open positions on that symbol. The symbol
 * comes from the "symbol" fragment argument, and getDraft lazily wraps it in an OrderTicket that
 * every trade path reads its volume and symbol data from. Terminal events arrive through Publisher
 * listeners that onStart subscribes and onStop removes. Those listeners refresh the book, the
 * position views and the menu, while onGlobalLayout sizes the rows and pulls drawable book data
 * from the terminal. onViewCreated must run before onStart, because it creates the positions list
 * and binds the views that the later refreshes touch.
 */
package net.drarefen.transaction.ui.books;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.notification.SoundPlayer;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalBooks;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.types.TradeResult;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.trade.dialogs.TradeRequest;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.MathUtils;
import unnamed.VolumeConverter;

/**
 * Serves as its own click, global layout, trade request and order ticket callback, so the views
 * and the OrderTicket built in getDraft all report back to this one instance.
 */
public class BooksFragment extends BaseFragment
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, TradeRequest.Callback, OrderTicket.OrderCallback {
    /**
     * Used only by scheduleLayoutUpdate to post the deferred layout pass when layout requests
     * arrive less than 100 ms apart.
     */
    private final Handler uiHandler = new Handler();
    private View divider;
    private ViewGroup positionContainer;
    private Button sellButton;
    private Button buyButton;
    private Button closeButton;
    private BooksView booksView;
    private BookPositionView selectedPositionView;
    /**
     * Re-selects the draft's symbol as the terminal's book symbol on each message, then
     * re-evaluates the trade buttons and the menu.
     */
    private MessageHandler booksUpdateListener = new MessageHandler() {
        @Override
        public void onMessage(int id, int dataSize, Object data) {
            TerminalBooks terminal = Terminal.current();
            OrderTicket draft = getDraft();
            if (terminal != null) {
                terminal.booksSet(draft.getSymbol());
            }
            updateButtonState();
            refreshOptionsMenu();
        }
    };
    /**
     * Number of rows handed to booksGetDrawableData; onGlobalLayout recomputes it as half the rows
     * that fit, and it stays at 1 until a layout pass has a nonzero height.
     */
    private int visibleRows = 1;
    /**
     * Trade messages can come in bursts, so they go through the 100 ms throttle instead of calling
     * onGlobalLayout directly.
     */
    private MessageHandler tradeUpdateListener = new MessageHandler() {
        @Override
        public void onMessage(int id, int dataSize, Object data) {
            scheduleLayoutUpdate();
        }
    };
    private MessageHandler positionUpdateListener = new MessageHandler() {
        @Override
        public void onMessage(int id, int dataSize, Object data) {
            updateSelectedPosition();
        }
    };
    /**
     * Depth messages redraw the book, rebuild the position list and refresh the menu only when the
     * edit item's enabled state no longer matches isSelectedPositionAlive.
     */
    private MessageHandler depthUpdateListener = new MessageHandler() {
        @Override
        public void onMessage(int id, int dataSize, Object data) {
            if (booksView != null) {
                booksView.scheduleRefresh();
            }
            reloadPositions();
            refreshPositionViews();
            if (editEnabled != isSelectedPositionAlive()) {
                refreshOptionsMenu();
            }
        }
    };
    /**
     * Position rows carry their TradePosition as a tag; the click selects the terminal's current
     * copy of that position by symbol and id, then toggles back from the list to the book view.
     */
    private View.OnClickListener positionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TerminalTrade trade = Terminal.current();
            Object tag = v.getTag();
            if ((tag instanceof TradePosition) && (trade != null)) {
                TradePosition position = (TradePosition) tag;
                selectedPosition = trade.tradePositionGet(position.symbol, position.id);
            }
            switchPositionView();
            refreshOptionsMenu();
        }
    };
    /**
     * Records the enabled state the edit menu item was last built with, so depthUpdateListener can
     * skip menu rebuilds when nothing changed.
     */
    private boolean editEnabled;
    /**
     * Stays null until onViewCreated, and reloadPositions does nothing while it is null;
     * afterwards it holds only positions whose symbol equals the draft's symbol.
     */
    private List<TradePosition> positions;
    private OrderTicket draft = null;
    /**
     * The position that the close button, edit menu and subtitle act on; reloadPositions picks the
     * first matching position whenever this is null.
     */
    private TradePosition selectedPosition = null;
    private View topBar = null;
    private View bottomBar = null;
    private boolean compactMode;
    /**
     * Set when a delayed layout runnable is queued and cleared at the end of onGlobalLayout, so at
     * most one deferred pass is pending at a time.
     */
    private boolean layoutPending = false;
    /**
     * Starts at construction time, so a layout request in the first 100 ms is deferred rather than
     * run at once.
     */
    private long lastLayoutTime = System.currentTimeMillis();
    /**
     * Built in onCreate with '.' as the decimal separator, so the text it writes into the TP and
     * SL fields can be read back by Double.parseDouble in onDraftFieldEdited under any locale.
     */
    private DecimalFormat priceFormat;

    /**
     * Syncs the child rows of positionContainer with positions, but only while the position list
     * is visible; rows are matched to positions by index, not by identity.
     */
    private void refreshPositionViews() {
        View view = getView();

        if (view == null) {
            return;
        }

        View positionsList = view.findViewById(R.id.position_list);
        if ((positionsList == null) || (positionsList.getVisibility() != View.VISIBLE)) {
            return;
        }

        // Surplus rows are removed from the front and missing rows appended at the end; the
        // retagging loop below makes their order irrelevant.
        while (positionContainer.getChildCount() > positions.size()) {
            positionContainer.removeViewAt(0);
        }

        while (positionContainer.getChildCount() < positions.size()) {
            BookPositionView view1 = new BookPositionView(view.getContext());
            view1.setClickable(true);
            view1.setOnClickListener(positionClickListener);
            positionContainer.addView(view1);
        }

        for (int i = 0; i < positionContainer.getChildCount(); i++) {
            BookPositionView child = (BookPositionView) positionContainer.getChildAt(i);
            child.setTag(positions.get(i));
        }

        for (int i = 0; i < positionContainer.getChildCount(); i++) {
            BookPositionView child = (BookPositionView) positionContainer.getChildAt(i);
            TradePosition position = (TradePosition) child.getTag();

            // The selected row is checked, and the divider of the row above it is highlighted too.
            // When the selected row is first, the standalone divider above the list is highlighted
            // instead, since there is no row above it.
            if ((selectedPosition != null) && (selectedPosition.id == position.id)) {
                child.setChecked(true);
                child.setDividerSelected(true);
                if (i > 0) {
                    ((BookPositionView) positionContainer.getChildAt(i - 1)).setDividerSelected(true);
                }
                if ((i == 0) && (divider != null)) {
                    divider.setBackgroundResource(R.color.color_list_divider_selected);
                }
            } else {
                child.setChecked(false);
                child.setDividerSelected(false);
            }
        }

        // With no positions left, the list view is swapped back to the book view.
        if (positions.size() == 0) {
            switchPositionView();
        }
    }

    /**
     * Builds the ticket once, from the "symbol" argument. Missing arguments or a ticket that
     * rejects the symbol trigger handleBack and leave draft null, so callers must check the result
     * for null.
     */
    private OrderTicket getDraft() {
        if (draft == null) {
            try {
                String intentState = getArguments().getString("symbol");
                draft = new OrderTicket(intentState, this, this);
            } catch (InvalidParameterException | NullPointerException e) {
                handleBack();
            }
        }
        return draft;
    }

    /**
     * Buy and sell are enabled only when the terminal allows trading, the symbol allows client
     * trading and isOrderEnabled(1) holds, and the draft volume is above zero.
     */
    private void updateButtonState() {
        TerminalTrade trade = Terminal.current();
        SymbolInfo info = getDraft().getSymbolInfo();
        if ((trade == null) || (info == null) || (draft == null))
            return;

        boolean enable = trade.tradeAllowed() && info.isClientTradeEnabled() && info.isOrderEnabled(1);

        if (sellButton != null) {
            sellButton.setEnabled(enable && (draft.getVolume() > 0));
        }
        if (buyButton != null) {
            buyButton.setEnabled(enable && (draft.getVolume() > 0));
        }
    }

    /**
     * Accepts anything Double.valueOf parses, for example "1.5" or "2e3"; null and text such as
     * "abc" give false.
     */
    private static boolean isNumeric(String str) {
        if (str == null)
            return false;

        try {
            Double.valueOf(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * A position counts as alive only when the connection status equals 4, trading is allowed and
     * the terminal still reports the position as existing; this drives the edit menu item.
     */
    private boolean isSelectedPositionAlive() {
        Terminal terminal = Terminal.current();
        return (terminal != null) && (selectedPosition != null)
                && ((terminal.networkConnectionStatus() == 4))
                && (terminal.tradeAllowed())
                && (terminal.tradePositionExists(selectedPosition));
    }

    /**
     * Follows the same routing as sendSellOrder, but the order screen also receives the books
     * screen as its parent.
     */
    private void sendBuyOrder() {
        SymbolInfo info = draft.getSymbolInfo();
        TerminalSelected terminal = Terminal.current();

        if ((info == null) || (terminal == null))
            return;

        ApiService.logValue("buy", getScreenTitle());
        // Volumes are converted to the terminal's long units for comparison with instantValue; a
        // draft volume of 1.0 becomes 100000000 here, matching the default stored volume in
        // onViewCreated.
        long volume = VolumeConverter.toLong(draft.getVolume());
        // execution mode 0 and volumes above the instant limit go through the order screen
        switch (info.tradeExecMode) {
            case 0:
                break;
            case 1:
                // A non-positive instantValue means no limit, so the order is sent at once.
                // Example: with instantValue 500000000, volume 2.0 (200000000) goes straight out,
                // while volume 10.0 (1000000000) falls through to the order screen.
                if ((volume <= info.instantValue) || (info.instantValue <= 0)) {
                    draft.sendMarketOrder(true);
                    return;
                }
                break;
            // Execution modes other than 0 and 1 always send the market order directly from the
            // ticket.
            default:
                draft.sendMarketOrder(true);
                return;
        }

        Bundle arguments = new Bundle();

        // The order screen is opened only for a symbol the terminal reports as tradable; otherwise
        // the click has no effect.
        if (!terminal.selectedIsTradable(info.symbol))
            return;

        TradeAction transaction = new TradeAction();
        transaction.action = 6;
        transaction.symbol = info.symbol;
        transaction.volume = VolumeConverter.toLong(draft.getVolume());

        arguments.putParcelable("trade_transaction", transaction);
        arguments.putString("parent_fragment", MainScreen.BOOKS.name());
        openScreenWith(MainScreen.ORDERS, arguments);
    }

    /**
     * Routes a close through the same execution-mode rules as buy and sell, but acts on
     * selectedPosition and does nothing when no position is selected.
     */
    private void closePosition() {
        SymbolInfo info = draft.getSymbolInfo();
        Terminal terminal = Terminal.current();
        if ((info == null) || (terminal == null))
            return;

        ApiService.logValue("close", getScreenTitle());
        long volume = VolumeConverter.toLong(draft.getVolume());
        // execution mode 0 and volumes above the instant limit go through the order screen
        switch (info.tradeExecMode) {
            case 0:
                break;
            // Mode 1 breaks out to the order screen only when the volume exceeds a positive
            // instant limit; otherwise it falls through into default and closes the selected
            // position directly from the ticket.
            case 1:
                if ((volume > info.instantValue) && (info.instantValue > 0)) {
                    break;
                }
            default:
                if (selectedPosition != null) {
                    draft.closePosition(selectedPosition.id);
                }
                return;
        }

        if (selectedPosition == null)
            return;

        // The order screen needs the terminal's full symbol information, a connection status of 4
        // and trading permission; if any is missing, nothing happens.
        SymbolInfo fullInfo = terminal.symbolsInfo(info.symbol);
        if ((fullInfo == null)
                || (terminal.networkConnectionStatus() != 4)
                || (!terminal.tradeAllowed()))
            return;

        TradeAction transaction = TradeAction.fromPosition(selectedPosition, fullInfo);

        Bundle arguments = new Bundle();
        // The prefilled close request takes the volume from the draft, not the full position
        // volume, so partial closes follow what the user typed.
        transaction.volume = VolumeConverter.toLong(draft.getVolume());
        arguments.putInt("action", 1);
        arguments.putParcelable("trade_transaction", transaction);

        openScreenWith(MainScreen.ORDERS, arguments);
    }

    /**
     * Unlike the buy path, the order screen opened here receives no parent_fragment argument.
     */
    private void sendSellOrder() {
        SymbolInfo info = draft.getSymbolInfo();
        TerminalSelected terminal = Terminal.current();

        if ((info == null) || (terminal == null))
            return;

        ApiService.logValue("sell", getScreenTitle());

        long volume = VolumeConverter.toLong(draft.getVolume());
        // execution mode 0 and volumes above the instant limit go through the order screen
        switch (info.tradeExecMode) {
            case 0:
                break;
            case 1:
                if ((volume <= info.instantValue) || (info.instantValue <= 0)) {
                    draft.sendMarketOrder(false);
                    return;
                }
                break;
            default:
                draft.sendMarketOrder(false);
                return;
        }

        Bundle arguments = new Bundle();

        if (!terminal.selectedIsTradable(info.symbol))
            return;

        TradeAction transaction = new TradeAction();
        transaction.action = 6;
        transaction.symbol = info.symbol;
        transaction.volume = volume;

        arguments.putParcelable("trade_transaction", transaction);

        openScreenWith(MainScreen.ORDERS, arguments);
    }

    /**
     * Row height in dp; the large layout uses 36 and compact mode uses 24, so compact mode fits
     * more rows into the same view height.
     */
    private float getRowHeight() {
        return compactMode ? 24 : 36;
    }

    /**
     * Rebuilds positions from the terminal's current list, filtered to the draft's symbol. It also
     * keeps the selection and the pinned selected-position view in step with that list.
     */
    private void reloadPositions() {
        List<TradePosition> positionsCopy;
        TerminalTrade terminal;

        // Returning early while positions is null keeps this safe to call from listeners before
        // onViewCreated has run.
        if (positions == null)
            return;

        positions.clear();
        terminal = Terminal.current();
        positionsCopy = new ArrayList<>();
        // When the terminal is missing or the fetch fails, positions stays empty but the selection
        // and views are left as they were.
        if (terminal != null && terminal.tradePositionsGet(positionsCopy)) {
            positions.clear();
            for (TradePosition position : positionsCopy) {
                if ((position != null) && (position.symbol != null) && position.symbol.equals(draft.getSymbol())) {
                    positions.add(position);
                }
            }

            // With no matching positions, the selection is cleared and both the pinned position
            // view and its divider are hidden.
            if (positions.size() == 0) {
                selectedPosition = null;
                selectedPositionView.setVisibility(View.GONE);
                if (this.divider != null) {
                    this.divider.setVisibility(View.GONE);
                }
                return;
            }

            // A null selection falls back to the terminal's copy of the first matching position,
            // so the close button and subtitle always have a target when positions exist.
            if (selectedPosition == null) {
                TradePosition firstPosition = positions.get(0);
                selectedPosition = terminal.tradePositionGet(firstPosition.symbol, firstPosition.id);
                updateSelectedPosition();
            }

            // The pinned view only shows when the account allows hedging and compact mode is off;
            // the divider copies its visibility.
            selectedPositionView
                    .setVisibility((terminal.tradeAllowedHedge() && !compactMode) ? View.VISIBLE : View.GONE);
            selectedPositionView.setTag(selectedPosition);
            if (divider != null) {
                divider.setVisibility(selectedPositionView.getVisibility());
            }
        }
    }

    /**
     * Drops the runnable when the fragment is detached, so throttled layout passes that fire after
     * leaving the screen do nothing.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if ((activity == null) || (runnable == null)) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    /**
     * Hides the top and bottom bars in compact mode and disables interaction with the book view.
     * The requested layout then runs onGlobalLayout again with the new row height.
     */
    private void setCompactMode(boolean value) {
        compactMode = value;
        if (topBar != null) {
            topBar.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        }

        if (bottomBar != null) {
            bottomBar.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        }

        booksView.setEnabled(!compactMode);

        View view = getView();
        if (view != null) {
            view.requestLayout();
        }

        refreshOptionsMenu();
    }

    /**
     * Null, empty and unparseable text all give 0, because Double.parseDouble throws on them and
     * the exception is swallowed.
     */
    private static double parseDoubleOrZero(String string) {
        if (string == null)
            return 0;

        double value = 0;
        try {
            value = Double.parseDouble(string);
        } catch (NumberFormatException nfe) {
        }

        return value;
    }

    /**
     * Toggles between the order book and the position list. The list is shown only when the book
     * was visible and at least one position exists; every other case returns to the book.
     */
    private void switchPositionView() {
        View view = getView();
        if ((view == null) || (positions == null)) {
            return;
        }

        View bookView = view.findViewById(R.id.book);
        View listView = view.findViewById(R.id.position_list);

        if ((bookView == null) || (positionContainer == null)) {
            return;
        }

        if (divider != null) {
            divider.setBackgroundResource(R.color.color_list_divider);
        }

        // Existing rows are discarded so refreshPositionViews rebuilds the list from scratch, and
        // the divider resets to its unselected color first.
        positionContainer.removeAllViews();
        if ((bookView.getVisibility() == View.VISIBLE) && (positions.size() > 0)) {
            listView.setVisibility(View.VISIBLE);
            bookView.setVisibility(View.GONE);
            refreshPositionViews();
        } else {
            listView.setVisibility(View.GONE);
            bookView.setVisibility(View.VISIBLE);
            if (selectedPositionView != null) {
                selectedPositionView.setTag(selectedPosition);
                updateSelectedPosition();
                selectedPositionView.invalidate();
            }
        }
    }

    /**
     * Limits layout passes to one per 100 ms. Example: last pass at t=1000 and a request at t=1030
     * queue one pass for 70 ms later; further requests before it runs are dropped while
     * layoutPending is set.
     */
    private void scheduleLayoutUpdate() {
        long currentTime = System.currentTimeMillis();
        if ((lastLayoutTime + 100) <= currentTime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onGlobalLayout();
                }
            });
            return;
        }

        if (!layoutPending) {
            layoutPending = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGlobalLayout();
                        }
                    });
                }
            }, (lastLayoutTime + 100) - currentTime);
        }
    }

    /**
     * Refreshes selectedPosition in place from the terminal, then updates the close button, the
     * pinned view, the title and the subtitle from it.
     */
    private void updateSelectedPosition() {
        TerminalTrade terminal = Terminal.current();

        if ((terminal != null) && (selectedPosition != null)) {
            terminal.tradePositionUpdate(selectedPosition);
        }

        boolean positionExists = (selectedPosition != null) && (terminal != null) && terminal.tradeAllowed()
                && (terminal.tradePositionExists(selectedPosition));
        // The menu and the pinned view's alive state are touched only when the close button's
        // enabled state actually flips, which avoids redundant menu rebuilds on every update.
        if (closeButton.isEnabled() != positionExists) {
            refreshOptionsMenu();
            closeButton.setEnabled(positionExists);

            if (selectedPositionView != null) {
                selectedPositionView
                        .setAlive((terminal != null) && (terminal.tradePositionExists(selectedPosition)));
            }
        }

        // Without a selection, any subtitle is removed and the title reset to the symbol; when no
        // subtitle is set, nothing changes.
        if (selectedPosition == null) {
            if (getSubtitle() != null) {
                setSubtitle(null);
                if (draft != null) {
                    setTitle(draft.getSymbol());
                }
            }

            return;
        }

        if (draft != null) {
            setTitle(draft.getSymbol());
        }

        // On hedging accounts, position details are drawn by the pinned view and the list rows, so
        // each row's tagged position is refreshed and redrawn instead of building a subtitle.
        if ((selectedPositionView != null) && (terminal != null) && terminal.tradeAllowedHedge()) {
            selectedPositionView.invalidate();

            if (positionContainer != null) {

                for (int i = 0; i < positionContainer.getChildCount(); i++) {
                    View view = positionContainer.getChildAt(i);
                    Object tag = view.getTag();
                    if (tag instanceof TradePosition) {
                        TradePosition position = (TradePosition) tag;
                        terminal.tradePositionUpdate(position);
                    }
                    view.setTag(tag);

                    view.invalidate();
                }
            }

            return;
        }

        // On phones the subtitle summarizes the position as direction, volume and signed profit;
        // for a buy position with profit 12.5 it reads "buy ", then the volume, then ", +" and the
        // profit.
        if (!DeviceUtils.isTablet()) {
            StringBuilder subtitle = new StringBuilder();
            if (selectedPosition.isBuy()) {
                subtitle.append("buy ");
            } else {
                subtitle.append("sell ");
            }

            NumberFormatter.appendVolume(subtitle, selectedPosition.volume, true);
            subtitle.append(", ");

            if (selectedPosition.profit > 0) {
                subtitle.append('+');
            }

            NumberFormatter.appendNumber(subtitle, selectedPosition.profit, selectedPosition.digitsCurrency);
            // The subtitle is set only when its text changed. The menu is also refreshed when a
            // subtitle appears for the first time, since the subtitle's presence affects the menu.
            if (!subtitle.toString().equals(getSubtitle())) {
                if (getSubtitle() == null) {
                    refreshOptionsMenu();
                }

                setSubtitle(subtitle.toString());
            }
        }
    }

    /**
     * Writes the draft's TP, SL and volume into the text fields. A zero price shows as an empty
     * field.
     */
    private void updateDraftFields() {
        if (draft == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        TextView tpw = (TextView) view.findViewById(R.id.tp);
        TextView slw = (TextView) view.findViewById(R.id.sl);
        TextView volw = (TextView) view.findViewById(R.id.vol);

        long sl = draft.getStopLoss();
        long tp = draft.getTakeProfit();
        if (getDraft().getSymbolInfo() == null)
            return;

        String tpString;
        String slString;
        if (tpw != null) {
            if (tp == 0) {
                tpString = "";
            } else {
                tpString = priceFormat.format(tp);
            }

            // Text is replaced only when it differs. Without this check, the TextWatcher on these
            // fields would call onDraftFieldEdited again and could loop.
            if (!tpString.contentEquals(tpw.getText())) {
                tpw.setText(tpString);
            }
        }

        if (slw != null) {
            if (sl == 0) {
                slString = "";
            } else {
                slString = priceFormat.format(sl);
            }

            if (!slString.contentEquals(slw.getText())) {
                slw.setText(slString);
            }
        }

        if (volw != null) {
            StringBuilder volume = new StringBuilder();
            NumberFormatter.appendVolumeDigits(volume, draft.getVolume(), true);
            String volString = volume.toString();

            if (!volString.contentEquals(volw.getText())) {
                volw.setText(volString);
            }
        }
    }

    /**
     * Parses the three fields back into the draft after each edit. Empty fields mean zero, and a
     * non-numeric field is overwritten with the draft's current values.
     */
    private void onDraftFieldEdited() {
        if (draft == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        TextView tpw = (TextView) view.findViewById(R.id.tp);
        TextView slw = (TextView) view.findViewById(R.id.sl);
        TextView volw = (TextView) view.findViewById(R.id.vol);

        if ((tpw == null) || (slw == null) || (volw == null)) {
            return;
        }

        String tpString = tpw.getText().toString();
        String slString = slw.getText().toString();
        String volString = volw.getText().toString();

        if ((tpString != null) && (tpString.length() != 0) && !isNumeric(tpString)) {
            updateDraftFields();
        } else {
            // TP and SL are stored as whole numbers, so text "12.6" becomes 13.
            draft.setTakeProfit(Math.round(parseDoubleOrZero(tpString)));
        }

        if ((slString != null) && (slString.length() != 0) && !isNumeric(slString)) {
            updateDraftFields();
        } else {
            draft.setStopLoss(Math.round(parseDoubleOrZero(slString)));
        }

        if ((volString != null) && (volString.length() != 0) && !isNumeric(volString)) {
            updateDraftFields();
        } else {
            // A new volume changes what the book displays and whether buy and sell can be enabled,
            // so both are refreshed.
            draft.setVolume(parseDoubleOrZero(volString));
            booksView.invalidate();

            if ((sellButton != null) && (buyButton != null)) {
                updateButtonState();
            }
        }
    }

    @Override
    public void onActionRequested(TradeAction action, boolean fromPosition) {
        TradePosition position;
        Terminal terminal = Terminal.current();

        if ((terminal == null) || (action == null) || !terminal.selectedIsTradable(action.symbol))
            return;

        if (fromPosition) {
            position = terminal.tradePositionGet(action.symbol, action.position);
            if (position == null)
                return;

            SymbolInfo symbolInfo = terminal.symbolsInfo(action.symbol);
            if ((symbolInfo == null) || (terminal.networkConnectionStatus() != 4)
                    || (!terminal.tradeAllowed()))
                return;

            action = TradeAction.fromPosition(position, symbolInfo);

            Bundle arguments = new Bundle();
            arguments.putString("symbol", action.symbol);
            arguments.putInt("action", 1);
            arguments.putParcelable("trade_transaction", action);
            arguments.putString("parent_fragment", MainScreen.BOOKS.name());
            openScreenWith(MainScreen.ORDERS, arguments);

            return;
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable("trade_transaction", action);
        arguments.putString("parent_fragment", MainScreen.BOOKS.name());
        openScreenWith(MainScreen.ORDERS, arguments);
    }

    @Override
    public void OnTradeRequestUpdate(TradeRequest request, boolean completed, int id, TradeResult data) {
        // Only completed requests produce feedback.
        if (!completed) {
            return;
        }

        // The listed result codes play sound 0. Any other code shows the error text from
        // TradeResult.getError as a long toast and plays sound 1.
        switch (id) {
            case 10001:
            case 10002:
            case 10003:
            case 10008:
            case 10009:
            case 10010:
                SoundPlayer.playSound(0, getActivity());
                break;
            default:
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                Resources res = activity.getResources();
                if (res == null) {
                    return;
                }

                String message = res.getString(TradeResult.getError(id));

                if ((getActivity() != null) && (message != null)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }

                SoundPlayer.playSound(1, getActivity());
                break;
        }
    }

    /**
     * Opens the order screen prefilled from the selected position, with its action set to 6 and
     * the given symbol. It requires a selection, symbol info, a connection status of 4 and trading
     * permission.
     */
    public void openOrderForSymbol(String symbol) {
        if (symbol == null) {
            return;
        }

        Terminal terminal = Terminal.current();
        if ((terminal == null) || (selectedPosition == null)) {
            return;
        }

        SymbolInfo symbolInfo = terminal.symbolsInfo(symbol);
        if ((symbolInfo == null) || (terminal.networkConnectionStatus() != 4)
                || (!terminal.tradeAllowed())) {
            return;
        }

        TradeAction transaction = TradeAction.fromPosition(selectedPosition, symbolInfo);
        transaction.action = 6;
        transaction.symbol = symbol;
        Bundle arguments = new Bundle();
        arguments.putInt("action", 4);
        arguments.putParcelable("trade_transaction", transaction);
        openScreenWith(MainScreen.ORDERS, arguments);
    }

    public void openSymbolInfo(long symbolId) {
        if (getActivity() == null) {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putLong("symbol_id", symbolId);
        openScreenWith(MainScreen.SYMBOL_INFO, arguments);
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        super.addMenuItems(menu, inflater);
        menu.add(0, R.id.books_view, 0, R.string.books_view_mode)
                .setIcon(loadIconDrawable(compactMode ? R.drawable.ic_book_normal : R.drawable.ic_book_large));

        // Caching the state here lets depthUpdateListener detect when the enabled state of the
        // edit item has gone stale.
        editEnabled = isSelectedPositionAlive();
        android.view.MenuItem item = menu.add(0, R.id.books_edit, 0, R.string.menu_edit);
        item.setIcon(loadIconDrawable(R.drawable.ic_edit));
        item.setEnabled(editEnabled);
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS | android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, R.id.books_info, 0, R.string.info).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_NEVER);

        OrderTicket draft = getDraft();
        if (draft == null) {
            return;
        }

        SymbolInfo info = draft.getSymbolInfo();
        if ((info != null) && info.isForex()) {
            if (booksView != null) {
                menu.add(0, R.id.books_switch_mode, 0,
                        booksView.isLotMode() ? R.string.books_lot_mode : R.string.books_digits_mode)
                        .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public void onClick(View view) {
        SymbolInfo info = getDraft().getSymbolInfo();
        if (info == null) {
            return;
        }

        // The step comes from the symbol in long units and is converted to a double volume before
        // any button is handled.
        double volumeStep = VolumeConverter.toVolume(info.volumeStep);
        if (draft == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.selected_position:
                switchPositionView();
                break;
            case R.id.sell:
                sendSellOrder();
                break;
            case R.id.buy:
                sendBuyOrder();
                break;
            case R.id.close:
                closePosition();
                break;
            case R.id.sl_inc:
                draft.setStopLoss(draft.getStopLoss() + 1);
                break;
            case R.id.sl_dec:
                draft.setStopLoss(draft.getStopLoss() - 1);
                break;
            case R.id.tp_inc:
                draft.setTakeProfit(draft.getTakeProfit() + 1);
                break;
            case R.id.tp_dec:
                draft.setTakeProfit(draft.getTakeProfit() - 1);
                break;
            case R.id.vol_inc:
            case R.id.vol_inc_img:
                // The sum is rounded to 8 decimals to drop floating-point residue; for example,
                // 0.1 plus a step of 0.01 stays 0.11.
                draft.setVolume(MathUtils.round(draft.getVolume() + volumeStep, 8));
                break;
            case R.id.vol_dec:
            case R.id.vol_dec_img:
                draft.setVolume(MathUtils.round(draft.getVolume() - volumeStep, 8));
                break;
        }

        // Every click ends by writing the draft back to the fields, so SL, TP and volume changes
        // show at once.
        updateDraftFields();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onGlobalLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forcing '.' keeps the TP and SL text parseable by onDraftFieldEdited in locales that use
        // a comma decimal separator.
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        otherSymbols.setDecimalSeparator('.');
        priceFormat = new DecimalFormat("#.##", otherSymbols);
        new DecimalFormat("0.00", otherSymbols);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_books, container, false);
    }

    @Override
    public void onGlobalLayout() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Resources res = getResources();
        View view = getView();
        if ((res == null) || (booksView == null) || (view == null)) {
            return;
        }
        DisplayMetrics metrics = res.getDisplayMetrics();
        if (metrics == null) {
            return;
        }

        // Pixels are converted to dp through densityDpi / 160. Example: 720 px at 320 dpi is 360
        // dp, which holds 10 rows of 36 dp, so visibleRows is 5 and each row gets 720 / 10 = 72
        // px.
        int viewHeight = booksView.getHeight();
        float logicalDensity = metrics.densityDpi / 160f;
        float dpHeight = viewHeight / logicalDensity;
        int totalRows = (int) (dpHeight / getRowHeight());

        if ((totalRows > 0) && (viewHeight > 0)) {
            visibleRows = totalRows / 2;
            if (visibleRows > 0) {
                booksView.setRowHeight(viewHeight / (visibleRows * 2));
            }
        }

        TerminalBooks terminal = Terminal.current();
        OrderTicket draft = getDraft();
        if (draft == null) {
            return;
        }
        SelectedRecord record = draft.getRecord();

        if ((terminal != null) && (record != null)) {
            booksView.setDrawableData(terminal.booksGetDrawableData(record.id, visibleRows));
        }

        // Stamping the time and clearing layoutPending here lets scheduleLayoutUpdate decide the
        // next delay and queue a new deferred pass.
        lastLayoutTime = System.currentTimeMillis();
        layoutPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        Terminal terminal = Terminal.current();
        if ((draft == null) || (terminal == null)) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.books_info:
                SelectedRecord record = draft.getRecord();
                if (record != null) {
                    openSymbolInfo(record.id);
                }

                return true;
            case R.id.books_edit:
                openOrderForSymbol(draft.getSymbol());
                return true;

            case R.id.books_switch_mode:
                // The chosen lot or digits mode is saved under "Trade.BookMode", which
                // onViewCreated reads back to restore it.
                booksView.toggleLotMode();
                Settings.setBoolean("Trade.BookMode", booksView.isLotMode());
                refreshOptionsMenu();
                return true;
            case R.id.books_view:
                setCompactMode(!compactMode);
                // Compact mode changes whether the pinned position view is shown, so positions are
                // reloaded to reapply that visibility.
                reloadPositions();
                break;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        disableDrawer();

        Publisher.subscribe((short) 1, booksUpdateListener);
        Publisher.subscribe((short) 21, tradeUpdateListener);
        Publisher.subscribe((short) 19, positionUpdateListener);
        Publisher.subscribe((short) 29, depthUpdateListener);

        OrderTicket draft = getDraft();
        TerminalBooks terminalBooks = Terminal.current();
        if ((terminalBooks == null) || (draft == null)) {
            handleBack();
            return;
        }

        terminalBooks.booksSet(draft.getSymbol());
        SelectedRecord record = draft.getRecord();
        if ((record == null) || !record.isBookEnabled()) {
            handleBack();
            return;
        }

        setTitle(draft.getSymbol());
        // Reapplies the saved mode so the bars and the book's enabled state match compactMode
        // after the view is rebuilt.
        setCompactMode(compactMode);
        reloadPositions();
        updateButtonState();
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 1, booksUpdateListener);
        Publisher.unsubscribe((short) 21, tradeUpdateListener);
        Publisher.unsubscribe((short) 19, positionUpdateListener);
        Publisher.unsubscribe((short) 29, depthUpdateListener);
        TerminalBooks terminalBooks = Terminal.current();
        if (terminalBooks != null) {
            terminalBooks.booksClear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView volw;

        super.onViewCreated(view, savedInstanceState);

        OrderTicket draft = getDraft();
        if (draft == null) {
            handleBack();
            return;
        }

        topBar = view.findViewById(R.id.top_bar);
        bottomBar = view.findViewById(R.id.bottom_bar);
        positions = new ArrayList<>();

        booksView = (BooksView) view.findViewById(R.id.booksListBackground);
        booksView.setBooks(draft);
        // Registering here means each layout of the book view, including the first, runs
        // onGlobalLayout to size its rows.
        booksView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (Settings.getBoolean("Trade.BookMode", false) != booksView.isLotMode()) {
            booksView.toggleLotMode();
        }

        sellButton = (Button) view.findViewById(R.id.sell);
        if (sellButton != null) {
            sellButton.setOnClickListener(this);
        }

        buyButton = (Button) view.findViewById(R.id.buy);
        if (buyButton != null) {
            buyButton.setOnClickListener(this);
        }

        closeButton = (Button) view.findViewById(R.id.close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        positionContainer = (ViewGroup) view.findViewById(R.id.position_select);

        View slIncButton = view.findViewById(R.id.sl_inc);
        if (slIncButton != null) {
            slIncButton.setOnClickListener(this);
        }
        View slDecButton = view.findViewById(R.id.sl_dec);
        if (slDecButton != null) {
            slDecButton.setOnClickListener(this);
        }

        View tpIncButton = view.findViewById(R.id.tp_inc);
        if (tpIncButton != null) {
            tpIncButton.setOnClickListener(this);
        }
        View tpDecButton = view.findViewById(R.id.tp_dec);
        if (tpDecButton != null) {
            tpDecButton.setOnClickListener(this);
        }

        TextView volDecTextBtn = (TextView) view.findViewById(R.id.vol_dec);
        View volDecImgBtn = view.findViewById(R.id.vol_dec_img);

        TextView volIncTextBtn = (TextView) view.findViewById(R.id.vol_inc);
        View volIncImgBtn = view.findViewById(R.id.vol_inc_img);

        // Text step buttons are shown for symbols with at most 2 volume digits and image buttons
        // for more, since a longer step label would not fit.
        SymbolInfo info = getDraft().getSymbolInfo();
        if (info != null) {
            int volDigits = info.getVolumeDigits();

            if (volIncTextBtn != null) {
                volIncTextBtn.setText("+" + NumberFormatter.formatVolume(info.volumeStep, false));
                volIncTextBtn.setVisibility(volDigits <= 2 ? View.VISIBLE : View.GONE);
                volIncTextBtn.setOnClickListener(this);
            }

            if (volIncImgBtn != null) {
                volIncImgBtn.setVisibility(volDigits > 2 ? View.VISIBLE : View.GONE);
                volIncImgBtn.setOnClickListener(this);
            }

            if (volDecTextBtn != null) {
                volDecTextBtn.setText("-" + NumberFormatter.formatVolume(info.volumeStep, false));
                volDecTextBtn.setVisibility(volDigits <= 2 ? View.VISIBLE : View.GONE);
                volDecTextBtn.setOnClickListener(this);
            }

            if (volDecImgBtn != null) {
                volDecImgBtn.setVisibility(volDigits > 2 ? View.VISIBLE : View.GONE);
                volDecImgBtn.setOnClickListener(this);
            }
        }

        updateDraftFields();

        // One watcher serves TP, SL and volume alike, and any change reparses all three fields in
        // onDraftFieldEdited.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                onDraftFieldEdited();
            }
        };

        TextView tpText = (TextView) view.findViewById(R.id.tp);
        if (tpText != null) {
            tpText.addTextChangedListener(textWatcher);
        }

        TextView slText = (TextView) view.findViewById(R.id.sl);
        if (slText != null) {
            slText.addTextChangedListener(textWatcher);
        }

        volw = (TextView) view.findViewById(R.id.vol);
        if (volw != null) {
            if (draft != null) {
                // The stored volume is in long units, where 100000000 equals a volume of 1.0; that
                // is also the default when nothing is saved.
                long volume = Settings.getLong("Trade.Volume", 100000000L);

                // round the stored volume to the nearest volume step
                if (info != null) {
                    long volumeStep = info.volumeStep;
                    if (volumeStep > 0) {
                        // Integer rounding to the nearest step: volume 123456789 with step
                        // 10000000 gives (123456789 + 5000000) / 10000000 = 12, so 120000000,
                        // which is 1.2.
                        volume = ((volume + volumeStep / 2) / volumeStep) * volumeStep;
                    }
                }

                double volDouble = volume / 1E08;
                draft.setVolume(MathUtils.round(volDouble, 8));
                // The field is filled before the watcher is attached, so this setText does not
                // trigger onDraftFieldEdited.
                volw.setText(NumberFormatter.formatVolume(volume, true));
            }
            volw.addTextChangedListener(textWatcher);
        }

        if (volw != null) {
            volw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Pressing done rewrites the fields from the draft, which turns invalid or
                    // unrounded text into the draft's formatted values.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        updateDraftFields();
                    }
                    return false;
                }
            });
        }

        updateButtonState();

        updateSelectedPosition();
        selectedPositionView = (BookPositionView) view.findViewById(R.id.selected_position);
        if (selectedPositionView != null) {
            selectedPositionView.setChecked(false);
            selectedPositionView.setDividerSelected(false);
            selectedPositionView.setOnClickListener(this);
        }

        divider = view.findViewById(R.id.divider);

        // Clearing the selection lets the first reloadPositions in onStart select the first
        // position on this symbol.
        selectedPosition = null;
        AnalyticsEvents.ViewEvent.DEPTH_OF_MARKET.track();
    }

    @Override
    public boolean isTradeAllowed() {
        Activity activity = getActivity();

        return activity == null || ((MetaTraderBaseActivity) activity).checkOneClickTrading();
    }

    @Override
    public String getScreenTitle() {
        return "depth_of_market";
    }
}

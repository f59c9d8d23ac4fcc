/*
 * Trade and trade-history layer over TerminalSelected. Most members are native calls for
 * positions, orders, requests and the history lists. Java adds two things: a static counter kept
 * in Settings, and loadHistorySettings, which reads the saved history period and the sort settings
 * for three lists and applies them. The constructor calls loadHistorySettings, so every instance
 * starts with the stored history view.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import java.util.List;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.types.DealsInfoRecord;
import net.drarefen.transaction.types.HistoryInfoRecord;
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.types.PositionViewInfo;
import net.drarefen.transaction.types.SelectedInfo;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.types.TradeInfoRecord;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.types.TradeResult;

@SuppressWarnings({"JniMissingFunction", "WeakerAccess"})
public abstract class TerminalTrade extends TerminalSelected {

    // Adds one to the persisted Trade.SuccessCounter only when retcode is 10009 or 10010. Any
    // other code leaves it unchanged. Example: a stored value of 4 and retcode 10010 gives 5.
    private static void tradeDealsCounter(int retcode) {
        // Учитываются только полностью или частично выполненные запросы
        if (retcode == 10009 || retcode == 10010) {
            // A missing key reads as 0, so the first counted request stores 1. The read and the
            // write are separate Settings calls.
            Settings.putLong("Trade.SuccessCounter", Settings.getLong("Trade.SuccessCounter", 0) + 1L);
        }
    }

    public final native TradePosition tradePositionGet(String symbol, long ticket);
    public final native boolean tradePositionsGet(List<TradePosition> positionsArray);
    public final native boolean tradePositionUpdate(TradePosition position);
    public final native boolean tradeGetInfo(TradeInfoRecord info);
    public final native boolean tradeGetProfit(SelectedInfo info, String symbol);
    public final native TradeOrder tradeOrderGet(long ticket);
    public final native boolean tradeOrderUpdate(TradeOrder order);
    public final native boolean tradeOrdersGet(List<TradeOrder> orderArray);
    public final native int tradeRequestSend(TradeAction action);
    public final native TradeResult tradeResultGet(long ticket);
    public final native boolean tradeAllowed();
    public final native boolean tradeAllowedHedge();
    public final native boolean tradePositionExists(TradePosition position);
    public final native int tradeCheckAction(TradeAction action, boolean closeMode);
    public final native boolean tradeCheckActionVolume(TradeAction action);
    public final native boolean tradeIsCloseByEnabled(String symbol, long ticket1);
    public final native boolean tradeRegulationProtect();
    public final native boolean tradePositionExist();
    protected native boolean tradeLoad(String userFolder);
    protected native void tradeBaseShutdown(boolean delete);
    public final native void riskAccept(boolean accept);
    public final native boolean isRiskAccepted();
    public final native void oneClickTradingEnable(boolean enable);
    public final native boolean isOneClickTradingEnable();
    public final native boolean isOneClickTradingAccepted();

    public final native int tradeHistoryFilterSymbolCount(int time);
    public final native String tradeHistoryFilterSymbolAt(int time, int index);

    public final native int tradeHistoryPositionsCount();               // Получить количество позиций из итории
    public final native HistoryPosition tradeHistoryPositionAt(int pos); // Получить позицию из итории
    public final native TradeOrder tradeHistoryOrderAt(int pos);                    // Получить ордер из истории
    public final native TradeDeal tradeHistoryDealAt(int deal);                     // Получить трейд сделку из итории
    public final native int tradeHistoryDealsCount();                   // Количество трейдовых сделок в истории торгов
    public final native TradeOrder tradeHistoryOrder(long order);
    public final native long tradeHistoryPeriodStart();
    // tradeHistoryPeriod has three overloads: an int span (the form used by loadHistorySettings),
    // a start and end pair, and a no-argument form that returns an int.
    public final native boolean tradeHistoryPeriod(long start, long end);
    public final native long tradeHistoryPeriodEnd();
    public final native boolean tradeHistoryPeriod(int span);
    public final native int tradeHistoryPeriod();

    // The one-argument form returns an int. The two-argument form passes a string value with the
    // filter and returns nothing.
    public final native int tradeHistoryFilter(int filter);
    public final native void tradeHistoryFilter(int filter, String value);

    // The first argument selects the list. loadHistorySettings passes 0 for positions, 1 for
    // orders and 2 for deals, matching its own comments.
    public final native boolean tradeHistorySort(int sort, int sortMode, boolean sortDirection);
    public final native int tradeHistorySortMode(int sort);
    public final native boolean tradeHistorySortDirection(int sort);
    public final native boolean tradeHistoryIsReady();
    public final native int tradeHistoryOrdersCount();
    public final native boolean tradeHistoryOrdersSummary(HistoryInfoRecord pInfo);
    public final native boolean tradeHistoryPositionsSummary(PositionViewInfo pInfo);
    public final native boolean tradeHistoryDealsSummary(DealsInfoRecord pInfo);

    protected void loadHistorySettings() {
        // Временной период
        int period = Settings.getInt("History.Period", 0);
        this.tradeHistoryPeriod(period);

        // Позиции
        int positionsSortMode = Settings.getInt("History.Sort.Positions", 2);
        boolean positionsSortDirection = Settings.getBoolean("History.Sort.Positions.Direction", false);
        this.tradeHistorySort(0, positionsSortMode, positionsSortDirection);

        // Ордера
        int ordersSortMode = Settings.getInt("History.Sort.Orders", 2);
        boolean ordersSortDirection = Settings.getBoolean("History.Sort.Orders.Direction", false);
        this.tradeHistorySort(1, ordersSortMode, ordersSortDirection);

        // Сделки
        int dealsSortMode = Settings.getInt("History.Sort.Deals", 2);
        boolean dealsSortDirection = Settings.getBoolean("History.Sort.Deals.Direction", false);
        this.tradeHistorySort(2, dealsSortMode, dealsSortDirection);
    }

    public TerminalTrade(Context context) {
        super(context);
        // Runs after the whole superclass chain is constructed, so the native history period and
        // sort are set before any caller gets the instance. The method is protected and
        // overridable, so a subclass override runs here, before that subclass's own field
        // initializers.
        loadHistorySettings();
    }
}

/*
 * Holds one open position: fields set once by the protected constructor, plus price, profit, swap
 * and volume refreshed by the private update, which nothing in the class calls, so it is reached
 * through reflection or native code.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class TradePosition {
    @Keep public final String symbol;
    @Keep public final long id;
    public final byte digits;
    public final byte digitsCurrency;
    public final double tradeTickSize;
    public final double point;
    public long volume;
    public final double priceOpen;
    public final int action;
    public final double sl;
    public final double tp;
    public final long date;
    public final String comment;
    public final String externalId;
    public final boolean canModify;
    public final boolean canTrade;

    public boolean updated = false;
    public double priceClose;
    public double profit;
    public double swap;
    /**
     * isAsset and order_reason are not set by the constructor and keep false and 0 until assigned.
     */
    public boolean isAsset = false;

    public int order_reason;

    @Keep
    protected TradePosition(String symbol, long id, byte digits, byte digitsCurrency, double tradeTickSize, double point,
                            long volume, double priceOpen, int action, double sl, double tp, long date, String comment, boolean canModify,
                            boolean canTrade, String externalId) {
        this.symbol = symbol;
        this.id = id;
        this.digits = digits;
        this.digitsCurrency = digitsCurrency;
        this.tradeTickSize = tradeTickSize;
        this.point = point;
        this.volume = volume;
        this.priceOpen = priceOpen;
        this.action = action;
        this.sl = sl;
        this.tp = tp;
        this.date = date;
        this.comment = comment;
        this.canModify = canModify;
        this.canTrade = canTrade;
        this.externalId = externalId;
    }

    @Keep
    private void update(double priceClose, double profit, double swap, long volume) {
        // updated reflects only price, profit and swap; a volume change alone leaves it false,
        // though the new volume is still stored.
        updated = this.priceClose != priceClose || this.profit != profit || this.swap != swap;
        this.priceClose = priceClose;
        this.profit = profit;
        this.swap = swap;
        this.volume = volume;
    }

    /**
     * Treats action 0 as buy; getAction defers to TradeDeal.getAction for the text.
     */
    public boolean isBuy() { return this.action == 0; }
    public String getAction() { return TradeDeal.getAction(action); }
}

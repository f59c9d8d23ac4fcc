/*
 * Describes one trade order as a mostly fixed record with a mutable current price, and turns its
 * numeric type, state and expiration codes into text. The constructor and update are private and
 * not called inside the class, so instances are built and refreshed only through reflection or
 * native code; update also flags whether the price moved.
 */
package net.drarefen.transaction.types;

import android.content.Context;

import net.drarefen.transaction.R;
import net.drarefen.tools.Keep;
import net.drarefen.tools.NumberFormatter;

@Keep
public class TradeOrder {
    @Keep public final long order;
    @Keep public final String symbol;
    /**
     * One of the OP_ codes below; getType maps it to text.
     */
    public final int type;
    public final byte digits;
    public final int digitsCurrency;
    public final double tradeTickSize;
    public final double point;
    /**
     * Stays 0.0 until the first update call.
     */
    public double priceCurrent;
    /**
     * Written only by update; true when the last refresh changed the price.
     */
    public boolean updated = false;
    /**
     * One of the ORDER_STATE_ codes below; getState maps it to text.
     */
    public final int state;
    public final long volumeInitial;
    public final long volumeCurrent;
    public final double priceOpen;
    public final double priceTrigger;
    public final double sl;
    public final double tp;
    /**
     * One of the TIME_ codes; getExpiration reads expirationDate only for the two specified kinds.
     */
    public final int expirationType;
    public final long expirationDate;
    public final long dateSetup;
    public final long dateDone;
    public final String comment;
    public final String externalId;
    public final int reason;
    public final boolean canModify;

    /**
     * Order type codes 0 to 8, read by getType.
     */
    public static final int
            OP_BUY = 0,
            OP_SELL = 1,
            OP_BUY_LIMIT = 2,
            OP_SELL_LIMIT = 3,
            OP_BUY_STOP = 4,
            OP_SELL_STOP = 5,
            OP_BUY_STOP_LIMIT = 6,
            OP_SELL_STOP_LIMIT = 7,
            OP_CLOSE_BY = 8;

    public static final int
            ORDER_STATE_STARTED = 0,
            ORDER_STATE_PLACED = 1,
            ORDER_STATE_CANCELED = 2,
            ORDER_STATE_PARTIAL = 3,
            ORDER_STATE_FILLED = 4,
            ORDER_STATE_REJECTED = 5,
            ORDER_STATE_EXPIRED = 6,
            ORDER_STATE_REQUEST_ADD = 7,
            ORDER_STATE_REQUEST_MODIFY = 8,
            ORDER_STATE_REQUEST_CANCEL = 9;

    /**
     * Fill policy codes; nothing in this class reads them.
     */
    public static final int
            ORDER_FILL_FOK = 0,
            ORDER_FILL_IOC = 1,
            ORDER_FILL_RETURN = 2;

    public static final int
            TIME_GTC = 0,
            TIME_DAY = 1,
            TIME_SPECIFIED = 2,
            TIME_SPECIFIED_DAY = 3;

    /**
     * Reason codes for stop loss and take profit; this class does not compare reason against them.
     */
    public static final int
            ORDER_REASON_SL = 3,
            ORDER_REASON_TP = 4;

    @Keep
    private TradeOrder(
            long order, String symbol, String externalId, int type, byte digits, int digitsCurrency, double tradeTickSize, double point,
            int state, long volumeInitial, long volumeCurrent, double priceOpen, double priceTrigger, double sl, double tp,
            int expirationType, long expirationDate, long dateSetup, long dateDone, String comment, int reason, boolean canModify) {
        this.order = order;
        this.symbol = symbol;
        this.externalId = externalId;
        this.type = type;
        this.digits = digits;
        this.digitsCurrency = digitsCurrency;
        this.tradeTickSize = tradeTickSize;
        this.point = point;
        this.state = state;
        this.volumeInitial = volumeInitial;
        this.volumeCurrent = volumeCurrent;
        this.priceOpen = priceOpen;
        this.priceTrigger = priceTrigger;
        this.sl = sl;
        this.tp = tp;
        this.expirationType = expirationType;
        this.expirationDate = expirationDate;
        this.dateSetup = dateSetup;
        this.dateDone = dateDone;
        this.comment = comment;
        this.reason = reason;
        this.canModify = canModify;
    }
    
    @Keep
    private void update(double priceCurrent) {
        // Compared before assigning, so updated is true only when the price differs: 1.105
        // followed by 1.105 gives false, and a first call with a nonzero price gives true because
        // priceCurrent starts at 0.0.
        this.updated = this.priceCurrent != priceCurrent;
        this.priceCurrent = priceCurrent;
    }

    /**
     * Takes a Context only to look up the localized GTC and day labels; an unknown expirationType
     * gives "?".
     */
    public String getExpiration(Context context) {
        switch (expirationType) {
            case TIME_GTC:
                return context.getString(R.string.time_flag_gtc);
            case TIME_DAY:
                return context.getString(R.string.time_flag_day);
            case TIME_SPECIFIED:
                // TIME_SPECIFIED shows date and time, TIME_SPECIFIED_DAY only the date, both
                // through NumberFormatter.
                return NumberFormatter.formatDateTime(expirationDate);
            case TIME_SPECIFIED_DAY:
                return NumberFormatter.formatDate(expirationDate);
        }
        return "?";
    }

    public String getState() {
        return getState(state);
    }

    public String getType() {
        return getType(type);
    }

    /**
     * The static form labels a raw code without needing an order; codes outside the constants give
     * "?".
     */
    public static String getState(int state) {
        switch (state) {
            case ORDER_STATE_STARTED: return "started";
            case ORDER_STATE_PLACED: return "placed";
            case ORDER_STATE_CANCELED: return "canceled";
            case ORDER_STATE_PARTIAL: return "partial";
            case ORDER_STATE_FILLED: return "filled";
            case ORDER_STATE_REJECTED: return "rejected";
            case ORDER_STATE_EXPIRED: return "expired";
            case ORDER_STATE_REQUEST_ADD: return "request adding";
            case ORDER_STATE_REQUEST_MODIFY: return "request modify";
            case ORDER_STATE_REQUEST_CANCEL: return "request cancel";
        }
        return "?";
    }

    public static String getType(int type) {
        switch (type) {
            case OP_BUY: return "buy";
            case OP_SELL: return "sell";
            case OP_BUY_LIMIT: return "buy limit";
            case OP_SELL_LIMIT: return "sell limit";
            case OP_BUY_STOP: return "buy stop";
            case OP_SELL_STOP: return "sell stop";
            case OP_BUY_STOP_LIMIT: return "buy stop limit";
            case OP_SELL_STOP_LIMIT: return "sell stop limit";
            case OP_CLOSE_BY: return "close by";
        }
        return "?";
    }
}

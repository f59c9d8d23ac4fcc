/*
 * Carries the outcome of a trade request in final fields set by a private constructor that nothing
 * in the class calls, so instances come from reflection or native code. getError turns a numeric
 * return code into a string resource id for the user message.
 */
package net.drarefen.transaction.types;

import net.drarefen.transaction.R;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Keep;

@Keep
public class TradeResult {
    /**
     * Raw return code of the request; getError maps it to a message.
     */
    public final int retcode;
    public final TradeAction action;
    public final long deal;
    public final long order;
    public final long volume;
    public final double price;
    public final String comment;
    public final long time;
    public final double bid;
    public final double ask;
    public final int digits;
    public final long timeout;

    private TradeResult(int retcode, TradeAction action, long deal, long order, long volume, double price, String comment,
                        long time, double bid, double ask, int digits, long timeout) {
        this.retcode = retcode;
        this.action = action;
        this.deal = deal;
        this.order = order;
        this.volume = volume;
        this.price = price;
        this.comment = comment;
        this.time = time;
        this.bid = bid;
        this.ask = ask;
        this.digits = digits;
        this.timeout = timeout;
    }

    /**
     * Returns an R.string id, not text.
     */
    public static int getError(int retcode) {
        switch (retcode) {
            // Each listed code maps to one message, such as 10019 to request_no_money; 10011 and
            // every unlisted code share request_common_error.
            case 10006: return R.string.request_rejected;
            case 10007: return R.string.request_cancel;
            case 10011: return R.string.request_common_error;
            case 10012: return R.string.request_timeout;
            case 10013: return R.string.request_invalid;
            case 10014: return R.string.request_invalid_volume;
            case 10015: return R.string.request_invalid_price;
            case 10016: return R.string.request_invalid_stops;
            case 10017: return R.string.request_tarde_disabled;
            case 10018: return R.string.request_market_close;
            case 10019: return R.string.request_no_money;
            case 10020: return R.string.request_price_changed;
            case 10021: return R.string.request_price_off;
            case 10022: return R.string.request_invalid_expiration;
            case 10023: return R.string.request_order_changed;
            case 10024: return R.string.request_too_many;
            case 10029: return R.string.request_frozen;
            case 10030: return R.string.request_invalid_fill;
            case 10031: return R.string.request_no_connection;
            case 10033: return R.string.request_order_limit;
            case 10034: return R.string.request_volume_limit;
            case 10035: return R.string.request_invalid_order;
            case 10036: return R.string.request_position_closed;
            case 10040: return R.string.request_limit_positions;
            case 10045: return R.string.request_prohibited_by_fifo;
        }
        // An unlisted code such as 10008 is logged as "unknown code [10008]" before the fallback.
        Journal.add("TradeResult", "unknown code [" + retcode + "]");
        return R.string.request_common_error;
    }
}

/*
 * Holds one trade request as a mutable bundle of public fields that travels between Android
 * components as a Parcelable and is shown to the user through string lookups. Instances come from
 * the no-argument constructor, from the fromPosition, fromOrder and fromDeal factories, from a
 * Parcel, or from clone. The static helpers turn action codes and server return codes into text or
 * localized strings. The Parcel writer and the Parcel constructor must list the fields in the same
 * order, because the Parcel holds no field names.
 */
package net.drarefen.transaction.types;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import net.drarefen.transaction.R;
import net.drarefen.tools.Keep;
import net.drarefen.tools.NumberFormatter;

@Keep
public class TradeAction implements Parcelable {
    /**
     * Return codes from a trade request, numbered from 10001 to 10036 and then 10042 to 10045;
     * getError maps most of them to a localized message.
     */
    public static final int RET_REQUEST_INWAY = 10001;
    public static final int RET_REQUEST_ACCEPTED = 10002;
    public static final int RET_REQUEST_PROCESS = 10003;
    public static final int RET_REQUEST_REQUOTE = 10004;
    public static final int RET_REQUEST_PRICES = 10005;
    public static final int RET_REQUEST_REJECT = 10006;
    public static final int RET_REQUEST_CANCEL = 10007;
    public static final int RET_REQUEST_PLACED = 10008;
    public static final int RET_REQUEST_DONE = 10009;
    public static final int RET_REQUEST_DONE_PARTIAL = 10010;
    public static final int RET_REQUEST_ERROR = 10011;
    public static final int RET_REQUEST_TIMEOUT = 10012;
    public static final int RET_REQUEST_INVALID = 10013;
    public static final int RET_REQUEST_INVALID_VOLUME = 10014;
    public static final int RET_REQUEST_INVALID_PRICE = 10015;
    public static final int RET_REQUEST_INVALID_STOPS = 10016;
    public static final int RET_REQUEST_TRADE_DISABLED = 10017;
    public static final int RET_REQUEST_MARKET_CLOSED = 10018;
    public static final int RET_REQUEST_NO_MONEY = 10019;
    public static final int RET_REQUEST_PRICE_CHANGED = 10020;
    public static final int RET_REQUEST_PRICE_OFF = 10021;
    public static final int RET_REQUEST_INVALID_EXP = 10022;
    public static final int RET_REQUEST_ORDER_CHANGED = 10023;
    public static final int RET_REQUEST_TOO_MANY = 10024;
    public static final int RET_REQUEST_NO_CHANGES = 10025;
    public static final int RET_REQUEST_AT_DISABLED_SERVER = 10026;
    public static final int RET_REQUEST_AT_DISABLED_CLIENT = 10027;
    public static final int RET_REQUEST_LOCKED = 10028;
    public static final int RET_REQUEST_FROZEN = 10029;
    public static final int RET_REQUEST_INVALID_FILL = 10030;
    public static final int RET_REQUEST_CONNECTION = 10031;
    public static final int RET_REQUEST_ONLY_REAL = 10032;
    public static final int RET_REQUEST_LIMIT_ORDERS = 10033;
    public static final int RET_REQUEST_LIMIT_VOLUME = 10034;
    public static final int RET_REQUEST_INVALID_ORDER = 10035;
    public static final int RET_REQUEST_POSITION_CLOSED = 10036;
    public static final int RET_REQUEST_LONG_ONLY = 10042;
    public static final int RET_REQUEST_SHORT_ONLY = 10043;
    public static final int RET_REQUEST_CLOSE_ONLY = 10044;
    public static final int RET_REQUEST_PROHIBITED_BY_FIFO = 10045;

    /**
     * No case in getError matches this code, so it falls to the generic request_common_error
     * message.
     */
    public static final int RET_REQUEST_ID_CHANGED = 1000000;

    /**
     * Not matched by getError either, so it also gets the generic error message.
     */
    public static final int RET_REQUEST_DONE_CANCEL = 11001;

    /**
     * Values for the action field; TA_TRANSFER is 9 and TA_CLOSE_BY is 10, so the declaration
     * order is not the numeric order.
     */
    public static final int TA_PRICE = 0;
    public static final int TA_REQUEST = 1;
    public static final int TA_INSTANT = 2;
    public static final int TA_MARKET = 3;
    public static final int TA_EXCHANGE = 4;
    public static final int TA_PENDING = 5;
    public static final int TA_SLTP = 6;
    public static final int TA_MODIFY = 7;
    public static final int TA_REMOVE = 8;
    public static final int TA_CLOSE_BY = 10;
    public static final int TA_TRANSFER = 9;
    public static final int TA_DEALER_POS_EXECUTE = 200;

    /**
     * Bits for type_flags; setFlag accepts only these two values.
     */
    public static final long TA_FLAG_NONE = 0x0;
    public static final long TA_FLAG_CLOSE = 0x1;

    /* Trade action */
    @Keep
    public int action;  /* see TA_ constants */
    /**
     * Private bit set that only setFlag, the Parcel constructor and clone write; isClose reads the
     * TA_FLAG_CLOSE bit.
     */
    @Keep
    private long type_flags = TA_FLAG_NONE;
    @Keep
    public String symbol;
    @Keep
    public long volume;
    @Keep
    public long order;
    @Keep
    public long position;
    @Keep
    public long position_by;
    @Keep
    public long deviation;
    @Keep
    public int type;
    @Keep
    public int fillType;
    @Keep
    public int timeType;
    @Keep
    public long timeValue;  /* Order Expiration Time */
    @Keep
    public double price;
    @Keep
    public double triggerPrice;
    @Keep
    public double sl;
    @Keep
    public double tp;

    /**
     * Leaves every field at its Java default, so action starts as 0, which is TA_PRICE, and
     * type_flags starts as TA_FLAG_NONE.
     */
    public TradeAction() {

    }

    /**
     * Sets every field except order and type_flags, which keep their defaults of 0 and
     * TA_FLAG_NONE.
     */
    private TradeAction(String symbol, int action, int type, long volume, double tp, double sl,
                        double price, double trigger, long deviation, int fillType,
                        int timeType, long timeValue, long position, long position_by)  {
        this.symbol = symbol;
        this.action = action;
        this.type = type;
        this.volume = volume;
        this.tp = tp;
        this.sl = sl;
        this.price = price;
        this.triggerPrice = trigger;
        this.deviation = deviation;
        this.fillType = fillType;
        this.timeType = timeType;
        this.timeValue = timeValue;
        this.position = position;
        this.position_by = position_by;
    }

    /**
     * Builds a request on an open position: it copies symbol, stops, side and volume, and stores
     * the position id so the request targets that position. The action comes from the symbol's
     * execution mode.
     */
    public static TradeAction fromPosition(TradePosition position, SymbolInfo sinfo) {
        TradeAction action = new TradeAction();
        action.symbol = position.symbol;
        action.sl = position.sl;
        action.tp = position.tp;
        action.type = position.action;
        action.volume = position.volume;
        action.position = position.id;
        /* symbol execution mode -> trade action */
        switch (sinfo.tradeExecMode) {
            // Execution modes 0 to 3 map to TA_REQUEST, TA_INSTANT, TA_MARKET and TA_EXCHANGE. Any
            // other mode leaves action at 0, which equals TA_PRICE.
            case 0:
                action.action = TA_REQUEST;
                break;
            case 1:
                action.action = TA_INSTANT;
                break;
            case 2:
                action.action = TA_MARKET;
                break;
            case 3:
                action.action = TA_EXCHANGE;
                break;
        }
        return action;
    }

    /**
     * Always yields TA_PENDING. It copies the order's open and trigger prices, stops, type,
     * current volume and expiration, so it can prefill an order edit.
     */
    public static TradeAction fromOrder(TradeOrder order) {
        TradeAction action = new TradeAction();
        action.symbol = order.symbol;
        action.price = order.priceOpen;
        action.triggerPrice = order.priceTrigger;
        action.sl = order.sl;
        action.tp = order.tp;
        action.type = order.type;
        action.volume = order.volumeCurrent;
        action.action = TA_PENDING;
        action.timeType = order.expirationType;
        action.timeValue = order.expirationDate;
        return action;
    }

    /**
     * Same mapping as fromPosition, but the source is a deal, so position stays 0.
     */
    public static TradeAction fromDeal(TradeDeal deal, SymbolInfo sinfo) {
        TradeAction action = new TradeAction();
        action.symbol = deal.symbol;
        action.sl = deal.sl;
        action.tp = deal.tp;
        action.type = deal.action;
        action.volume = deal.volume;
        /* symbol execution mode -> trade action */
        switch (sinfo.tradeExecMode) {
            case 0:
                action.action = TA_REQUEST;
                break;
            case 1:
                action.action = TA_INSTANT;
                break;
            case 2:
                action.action = TA_MARKET;
                break;
            case 3:
                action.action = TA_EXCHANGE;
                break;
        }
        return action;
    }

    /**
     * Short label for an action code. TA_PENDING and TA_REQUEST give an empty string. TA_TRANSFER
     * and every code without a case, such as TA_PRICE or TA_CLOSE_BY, give "?".
     */
    public static String getAction(int action) {
        switch (action) {
            default:
            case TradeAction.TA_TRANSFER:
                return "?";
            case TradeAction.TA_EXCHANGE:
                return "exchange";
            case TradeAction.TA_INSTANT:
                return "instant";
            case TradeAction.TA_MARKET:
                return "market";
            case TradeAction.TA_MODIFY:
            case TradeAction.TA_SLTP:
                return "modify";
            case TradeAction.TA_PENDING:
            case TradeAction.TA_REQUEST:
                return "";
        }
    }

    /**
     * Localized title for a request. TA_PENDING chooses its string by pending_type: even values 2,
     * 4 and 6 are the buy limit, stop and stop-limit kinds, and odd values 3, 5 and 7 are the sell
     * ones. Any other pending_type, or any action without a case, returns null, so callers must
     * handle null.
     */
    public static String getTitle(Context ctx, int action, int pending_type) {
        switch (action) {
            default:
                return null;
            case TradeAction.TA_MODIFY:
                return ctx.getString(R.string.order_modify);
            case TradeAction.TA_SLTP:
                return ctx.getString(R.string.order_sltp);
            case TradeAction.TA_INSTANT:
                return ctx.getString(R.string.order_instant);
            case TradeAction.TA_MARKET:
                return ctx.getString(R.string.order_market);
            case TradeAction.TA_EXCHANGE:
                return ctx.getString(R.string.order_exchange);
            case TradeAction.TA_PENDING:
                /* pending order type */
                switch (pending_type) {
                    default:
                        return null;
                    case 2:
                        return ctx.getString(R.string.order_buy_limit);
                    case 4:
                        return ctx.getString(R.string.order_buy_stop);
                    case 6:
                        return ctx.getString(R.string.order_buy_stop_limit);
                    case 3:
                        return ctx.getString(R.string.order_sell_limit);
                    case 5:
                        return ctx.getString(R.string.order_sell_stop);
                    case 7:
                        return ctx.getString(R.string.order_sell_stop_limit);
                }
            case TradeAction.TA_REMOVE:
                return ctx.getString(R.string.order_remove);
            case TradeAction.TA_REQUEST:
                return ctx.getString(R.string.order_request);
        }
    }

    /**
     * The Android Parcelable factory; it rebuilds each instance through the Parcel constructor.
     */
    public static final Parcelable.Creator<TradeAction> CREATOR = new Parcelable.Creator<TradeAction>() {
        @Override
        public TradeAction createFromParcel(Parcel in) {
            return new TradeAction(in);
        }

        @Override
        public TradeAction[] newArray(int size) {
            return new TradeAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here, starting with symbol and ending with position_by, must match the
        // read order in TradeAction(Parcel). Any field added, removed or reordered in one place
        // must change in the other, or every later field is read from the wrong bytes.
        dest.writeString(symbol);
        dest.writeInt(action);
        dest.writeInt(type);
        dest.writeLong(volume);
        dest.writeDouble(tp);
        dest.writeDouble(sl);
        dest.writeDouble(price);
        dest.writeDouble(triggerPrice);
        dest.writeLong(deviation);
        dest.writeInt(fillType);
        dest.writeInt(timeType);
        dest.writeLong(timeValue);
        dest.writeLong(order);
        dest.writeLong(type_flags);
        dest.writeLong(position);
        dest.writeLong(position_by);
    }

    /**
     * Reads the sixteen values in the exact order writeToParcel wrote them; order and type_flags
     * come after timeValue.
     */
    public TradeAction(Parcel in) {
        symbol = in.readString();
        action = in.readInt();
        type = in.readInt();
        volume = in.readLong();
        tp = in.readDouble();
        sl = in.readDouble();
        price = in.readDouble();
        triggerPrice = in.readDouble();
        deviation = in.readLong();
        fillType = in.readInt();
        timeType = in.readInt();
        timeValue = in.readLong();
        order = in.readLong();
        type_flags = in.readLong();
        position = in.readLong();
        position_by = in.readLong();
    }

    /* Only TA_FLAG_NONE and TA_FLAG_CLOSE are accepted */
    public void setFlag(long flag) {
        // Any value other than the two known flags is ignored silently.
        if (flag != TA_FLAG_CLOSE && flag != TA_FLAG_NONE) {
            return;
        }
        // A bitwise OR, so flags only accumulate. Passing TA_FLAG_NONE changes nothing, and no
        // method here clears TA_FLAG_CLOSE once it is set.
        type_flags |= flag;
    }

    public final boolean isClose()  {
        // True when the action is TA_CLOSE_BY, or when any action carries the close flag set
        // through setFlag.
        return action == TA_CLOSE_BY || (type_flags & TA_FLAG_CLOSE) != 0;
    }

    /**
     * Picks a string resource id for a return code, then resolves it through the given Context.
     */
    public static String getError(Context context, int retcode) {
        int rstr;
        switch (retcode) {
            // Any code without a case gets the generic message. Examples are
            // RET_REQUEST_POSITION_CLOSED (10036), RET_REQUEST_ID_CHANGED and
            // RET_REQUEST_DONE_CANCEL.
            default:
                rstr = R.string.request_common_error;
                break;
            case 10001: /* RET_REQUEST_INWAY */
                rstr = R.string.request_in_way;
                break;
            case 10002: /* RET_REQUEST_ACCEPTED */
                rstr = R.string.request_accepted;
                break;
            case 10003: /* RET_REQUEST_PROCESS */
                rstr = R.string.request_in_process;
                break;
            case 10004: /* RET_REQUEST_REQUOTE */
                rstr = R.string.request_requoted;
                break;
            case 10005: /* RET_REQUEST_PRICES */
            // These codes have cases of their own but get the same generic message as the default
            // branch.
            case 10010: /* RET_REQUEST_DONE_PARTIAL */
            case 10011: /* RET_REQUEST_ERROR */
            case 10025: /* RET_REQUEST_NO_CHANGES */
            case 10026: /* RET_REQUEST_AT_DISABLED_SERVER */
            case 10027: /* RET_REQUEST_AT_DISABLED_CLIENT */
            case 10028: /* RET_REQUEST_LOCKED */
                rstr = R.string.request_common_error;
                break;
            case 10006: /* RET_REQUEST_REJECT */
                rstr = R.string.request_rejected;
                break;
            case 10007: /* RET_REQUEST_CANCEL */
                rstr = R.string.request_cancel;
                break;
            case 10008: /* RET_REQUEST_PLACED */
            // A placed order and a done request both show the same "done" message.
            case 10009: /* RET_REQUEST_DONE */
                rstr = R.string.request_done;
                break;
            case 10012: /* RET_REQUEST_TIMEOUT */
                rstr = R.string.request_timeout;
                break;
            case 10013: /* RET_REQUEST_INVALID */
                rstr = R.string.request_invalid;
                break;
            case 10014: /* RET_REQUEST_INVALID_VOLUME */
                rstr = R.string.request_invalid_volume;
                break;
            case 10015: /* RET_REQUEST_INVALID_PRICE */
                rstr = R.string.request_invalid_price;
                break;
            case 10016: /* RET_REQUEST_INVALID_STOPS */
                rstr = R.string.request_invalid_stops;
                break;
            case 10017: /* RET_REQUEST_TRADE_DISABLED */
                rstr = R.string.request_tarde_disabled;
                break;
            case 10018: /* RET_REQUEST_MARKET_CLOSED */
                rstr = R.string.request_market_close;
                break;
            case 10019: /* RET_REQUEST_NO_MONEY */
                rstr = R.string.request_no_money;
                break;
            case 10020: /* RET_REQUEST_PRICE_CHANGED */
                rstr = R.string.request_price_changed;
                break;
            case 10021: /* RET_REQUEST_PRICE_OFF */
                rstr = R.string.request_price_off;
                break;
            case 10022: /* RET_REQUEST_INVALID_EXP */
                rstr = R.string.request_invalid_expiration;
                break;
            case 10023: /* RET_REQUEST_ORDER_CHANGED */
                rstr = R.string.request_order_changed;
                break;
            case 10024: /* RET_REQUEST_TOO_MANY */
                rstr = R.string.request_too_many;
                break;
            case 10029: /* RET_REQUEST_FROZEN */
                rstr = R.string.request_frozen;
                break;
            case 10030: /* RET_REQUEST_INVALID_FILL */
                rstr = R.string.request_invalid_fill;
                break;
            case 10031: /* RET_REQUEST_CONNECTION */
                rstr = R.string.request_no_connection;
                break;
            // RET_REQUEST_ONLY_REAL reuses the message for RET_REQUEST_TRADE_DISABLED.
            case 10032: /* RET_REQUEST_ONLY_REAL */
                rstr = R.string.request_tarde_disabled;
                break;
            case 10033: /* RET_REQUEST_LIMIT_ORDERS */
                rstr = R.string.request_order_limit;
                break;
            case 10034: /* RET_REQUEST_LIMIT_VOLUME */
                rstr = R.string.request_volume_limit;
                break;
            case 10035: /* RET_REQUEST_INVALID_ORDER */
                rstr = R.string.request_invalid_order;
                break;
            case 10042: /* RET_REQUEST_LONG_ONLY */
                rstr = R.string.request_long_only;
                break;
            case 10043: /* RET_REQUEST_SHORT_ONLY */
                rstr = R.string.request_short_only;
                break;
            case 10044: /* RET_REQUEST_CLOSE_ONLY */
                rstr = R.string.request_close_only;
                break;
            case 10045: /* RET_REQUEST_PROHIBITED_BY_FIFO */
                rstr = R.string.request_prohibited_by_fifo;
                break;
        }
        return context.getString(rstr);
    }

    @Override
    public Object clone() {
        // Copies all sixteen fields by hand into a new instance instead of calling super.clone, so
        // it declares no CloneNotSupportedException. The symbol String is shared, not copied.
        TradeAction action = new TradeAction();
        action.symbol = symbol;
        action.action = this.action;
        action.type = type;
        action.volume = volume;
        action.tp = tp;
        action.sl = sl;
        action.price = price;
        action.triggerPrice = triggerPrice;
        action.deviation = deviation;
        action.fillType = fillType;
        action.timeType = timeType;
        action.timeValue = timeValue;
        action.order = order;
        action.type_flags = type_flags;
        action.position = position;
        action.position_by = position_by;
        return action;
    }

    public String getTitle() {
        // Builds a text of the form "symbol, type volume". The order-type text comes from
        // TradeOrder.getType, and the volume is formatted by NumberFormatter. The
        // StringBuilder(String) constructor throws on null, so symbol must be set first.
        StringBuilder sb = new StringBuilder(symbol);
        sb.append(", ");
        sb.append(TradeOrder.getType(type));
        sb.append(" ");
        NumberFormatter.appendVolume(sb, volume, true);
        return sb.toString();
    }
}

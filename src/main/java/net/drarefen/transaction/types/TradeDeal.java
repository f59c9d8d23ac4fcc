/*
 * Holds one executed deal from the trade history. Its identity, price and stop fields are final
 * and set once by the protected constructor. Only closing price, profit and swap can change later,
 * through the private update method, which also records whether they changed in the updated flag.
 * The static getAction and getEntry turn the deal type and entry codes into short English labels.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class TradeDeal {
    /**
     * Deal type codes stored in action. Some share a value: DEAL_BALANCE_DAILY equals DEAL_BALANCE
     * (2), and DEAL_CREDIT equals DEAL_BALANCE_MONTHLY (3).
     */
    public static final int DEAL_BUY = 0;
    public static final int DEAL_SELL = 1;
    public static final int DEAL_BALANCE = 2;
    public static final int DEAL_BALANCE_DAILY = 2;
    public static final int DEAL_BALANCE_MONTHLY = 3;
    public static final int DEAL_CREDIT = 3;
    public static final int DEAL_CHARGE = 4;
    public static final int DEAL_CORRECTION = 5;
    public static final int DEAL_BONUS = 6;
    public static final int DEAL_COMMISSION = 7;
    public static final int DEAL_COMMISSION_DAILY = 8;
    public static final int DEAL_COMMISSION_MONTHLY = 9;
    public static final int DEAL_AGENT_DAILY = 10;
    public static final int DEAL_AGENT_MONTHLY = 11;
    public static final int DEAL_INTERESTRATE = 12;
    public static final int DEAL_BUY_CANCELED = 13;
    public static final int DEAL_SELL_CANCELED = 14;
    public static final int DEAL_DIVIDEND = 15;
    public static final int DEAL_DIVIDEND_FRANKED = 16;
    public static final int DEAL_TAX = 17;
    public static final int DEAL_AGENT = 18;
    public static final int DEAL_SO_COMPENSATION = 19;

    /* Deal entry flags. */
    public static final int ENTRY_IN = 0;
    /**
     * Values for the entry field; getEntry turns them into labels.
     */
    public static final int ENTRY_OUT = 1;
    public static final int ENTRY_INOUT = 2;
    public static final int ENTRY_OUT_BY = 3;

    @Keep
    public final String symbol;
    public final double tradeTickSize;
    public final double point;
    public final long date;
    public final long deal;
    public final long order;
    public final long volume;
    public final String externalId;
    public final String comment;

    public final byte digits;
    public final byte digitsCurrency;
    public final int entry;
    /*
      Deal type. Can be one of DEAL_* constants.
    */
    public final int action;
    public final boolean canModify;
    public final boolean canTrade;

    public final double priceOpen;
    public final double sl;
    public final double tp;

    /**
     * One of the three mutable values; the constructor leaves them at 0 and only update assigns
     * them.
     */
    public double priceClose;
    public final double commission;
    public double profit;
    public double swap;

    /**
     * Set by update on each call: true if that call changed any of the three values, false if all
     * matched.
     */
    public boolean updated = false;

    public boolean isAsset = false;

    public int order_reason;

    @Keep
    protected TradeDeal(
            String symbol,
            String externalId,
            byte digits,
            byte digitsCurrency,
            double tradeTickSize,
            double point,
            long volume,
            double priceOpen, int action,
            double sl,
            double tp,
            long date,
            String comment,
            long order,
            long deal,
            double commission,
            int entry,
            boolean canModify,
            boolean canTrade) {
        this.symbol = symbol;
        this.externalId = externalId;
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
        this.order = order;
        this.deal = deal;
        this.commission = commission;
        this.entry = entry;
        this.canModify = canModify;
        this.canTrade = canTrade;
    }

    /**
     * Compares before it assigns, so updated reflects this call only. For example, a stored profit
     * of 5.0 followed by a call with 5.0, the same price and the same swap sets updated to false.
     * A NaN argument never equals the stored value, so NaN always marks the deal as updated.
     */
    @Keep
    private void update(double priceClose, double profit, double swap) {
        updated = this.priceClose != priceClose
                || this.profit != profit
                || this.swap != swap;
        this.priceClose = priceClose;
        this.profit = profit;
        this.swap = swap;
    }

    public String getAction() {
        return getAction(action);
    }

    public String getEntry() {
        return getEntry(entry);
    }

    public boolean isBuy() {
        return action == DEAL_BUY;
    }

    /**
     * Codes without a case give "?". Since 2 and 3 are each shared by two constants, only one
     * label per value can exist: 2 reads "balance" and 3 reads "credit".
     */
    public static String	getAction(int action)   {
        switch (action)     {
            default:
                return "?";
            case DEAL_BALANCE:		    return "balance";
            case DEAL_BONUS:		    return "bonus";
            case DEAL_BUY:			    return "buy";
            case DEAL_CHARGE:		    return "charge";
            case DEAL_COMMISSION:		return "commission";
            case DEAL_COMMISSION_DAILY:		return "daily commission";
            case DEAL_COMMISSION_MONTHLY:	return "monthly commission";
            case DEAL_AGENT_DAILY:		return "daily agent commission";
            case DEAL_AGENT_MONTHLY:		return "monthly agent commission";
            case DEAL_CORRECTION:		return "correction";
            case DEAL_CREDIT:	        return "credit";
            case DEAL_INTERESTRATE:		return "interest rate";
            case DEAL_BUY_CANCELED:		return "canceled buy";
            case DEAL_SELL_CANCELED:		return "canceled sell";
            case DEAL_DIVIDEND:         return "dividend";
            case DEAL_DIVIDEND_FRANKED: return "franked dividend";
            case DEAL_AGENT:            return "agent";
            case DEAL_SELL:			    return "sell";
            case DEAL_TAX:		        return "tax";
            case DEAL_SO_COMPENSATION:	return "so compensation";
        }
    }

    /**
     * Labels for the ENTRY_* codes; any other value gives "?".
     */
    public static String    getEntry(int entry)   {
        switch (entry)  {
            default:    return "?";
            case ENTRY_IN:      return "in";
            case ENTRY_INOUT:   return "in/out";
            case ENTRY_OUT:     return "out";
            case ENTRY_OUT_BY:  return "out by";
        }
    }
}

/*
 * Holds one closed trading position as an immutable record: every field is final and set once by
 * the constructor, and the two methods only read the type code. getType passes the code to
 * TradeDeal.getAction for its label, while isBalance classifies the code against a fixed set of
 * values.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class HistoryPosition {
	public final long id;
	public final String symbol;
	public final int type;
    public final int openReason;
	public final long openVolume;
	public final long openTime;
	public final double openPrice;
    public final int closeReason;
	public final long closeVolume;
	public final long closeTime;
	public final double closePrice;
	public final double commission;
	public final double storage;
	public final double profit;
    public final double sl;
    public final double tp;
	public final int digits;
	public final int digitsCurrency;
	public final String comment;

	public HistoryPosition(long id, String symbol, int type, int openReason, long openVolume, long openTime, double openPrice, int closeReason, long closeVolume, long closeTime, double closePrice, double commission, double storage, double profit, double sl, double tp, int digits, int digitsCurrency, String comment) {
		super();
		this.id = id;
		this.symbol = symbol;
		this.type = type;
		this.openReason = openReason;
		this.openVolume = openVolume;
		this.openTime = openTime;
		this.openPrice = openPrice;
		this.closeReason = closeReason;
		this.closeTime = closeTime;
		this.closeVolume = closeVolume;
		this.closePrice = closePrice;
		this.commission = commission;
		this.storage = storage;
		this.profit = profit;
		this.sl = sl;
		this.tp = tp;
		this.digits = digits;
		this.digitsCurrency = digitsCurrency;
		this.comment = comment;
	}

	public final String getType() {
		return TradeDeal.getAction(this.type);
	}

	/**
	 * True for type codes 2 through 12 and 15 through 17; codes 0, 1, 13, 14, any negative value
	 * and any value above 17 give false, so a new balance-like code has to be added to this chain.
	 */
	public final boolean isBalance() {
		return 
			this.type == 2  ||
			this.type == 3  ||
			this.type == 4  ||
			this.type == 5  ||
			this.type == 6  ||
			this.type == 7  ||
			this.type == 8  ||
			this.type == 9  ||
			this.type == 10 ||
			this.type == 11 ||
			this.type == 12 ||
			this.type == 15 ||
			this.type == 16 ||
			this.type == 17;
	}
}

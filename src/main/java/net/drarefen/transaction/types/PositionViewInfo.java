/*
 * Mutable account summary whose amounts start at zero and digitsCurrency at 2, all replaced
 * together by update.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class PositionViewInfo {
	public double balance = 0.0;
	public double profit = 0.0;
	public double swap = 0.0;
	public double commission = 0.0;
	public double buysell = 0.0;
	public double credit = 0.0;
	public double deposit = 0.0;
	public double withdrawal = 0.0;
	public int digitsCurrency = 2;

	/**
	 * Overwrites all nine fields in one call, so no field keeps an older value after an update;
	 * callers must pass every value, digitsCurrency included.
	 */
	@Keep
	public void update(double balance, double profit, double swap, double commission, double buysell, double credit, double deposit, double withdrawal, int digitsCurrency) {
		this.balance = balance;
		this.profit = profit;
		this.swap = swap;
		this.commission = commission;
		this.buysell = buysell;
		this.credit = credit;
		this.deposit = deposit;
		this.withdrawal = withdrawal;
		this.digitsCurrency = digitsCurrency;
	}
}

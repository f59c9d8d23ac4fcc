/*
 * Holds a snapshot of account money and margin figures as public doubles, plus the digits count
 * that goes with them. The private update method overwrites every field in one call, so readers
 * see the values from the latest update.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

/**
 * Common trade account record
 */
@Keep
public class TradeInfoRecord {
    public double commission;
    public double blocked;
    public double assets;
    public double liabilities;
    public double balance;
    public double collateral;
    public double credit;
    public double profit;
    public double equity;
    public double margin;
    public double marginMaintenance;
    public double marginInitial;
    public double marginLevel;
    public double marginFree;
    public boolean hasMarginCall;

    public int digits;

    /**
     * The parameters are positional and their order differs from the field order, so a caller must
     * pass them exactly in this order.
     */
    @Keep
    private void update(
            int digits,
            double balance,
            double credit,
            double margin,
            double marginFree,
            double marginLevel,
            double profit,
            double equity,
            double commissionBlocked,
            double marginMaintenance,
            double marginInitial,
            double collateral,
            double assets,
            double liabilities,
            double blocked,
            boolean hasMarginCall) {
        this.digits = digits;
        this.balance = balance;
        this.credit = credit;
        this.margin = margin;
        this.marginFree = marginFree;
        this.marginLevel = marginLevel;
        this.profit = profit;
        this.equity = equity;
        // The commissionBlocked argument goes into commission, while blocked is a separate
        // argument stored in its own field.
        this.commission = commissionBlocked;
        this.blocked = blocked;
        this.marginMaintenance = marginMaintenance;
        this.marginInitial = marginInitial;
        this.collateral = collateral;
        this.assets = assets;
        this.liabilities = liabilities;
        this.hasMarginCall = hasMarginCall;
    }
}

/*
 * Mutable set of account money totals plus a digits count; it has only the default constructor, so
 * it is filled field by field.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class DealsInfoRecord {
    @Keep public double deposit;
    @Keep public double withdrawal;
    @Keep public double balance;
    @Keep public double credit;
    @Keep public double profit;
    @Keep public double buysell;
    @Keep public double commission;
    @Keep public double swap;
    @Keep public int digits;
}

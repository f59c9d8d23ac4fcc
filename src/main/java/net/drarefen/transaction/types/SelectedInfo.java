/*
 * Holds profit and position and pending counts; update replaces all four values together, and
 * actual stays false until an update sets it.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class SelectedInfo {
    public boolean actual = false;
    public double profit;
    public int positions;
    public int pending;

    @Keep
    public void update(double profit, int positions, int pending, boolean actual) {
        this.profit = profit;
        this.positions = positions;
        this.pending = pending;
        this.actual = actual;
    }
}

/*
 * Immutable holder of indicator names; the private constructor stores the given array reference.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class ChartWindowInfo {
    public final String[] indicators;

    @Keep private ChartWindowInfo(final String[] indicators) {
        this.indicators = indicators;
    }
}

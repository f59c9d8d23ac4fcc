/*
 * Stores two leg strings and a margin string along with a margin_type code from the MARGIN_TYPE
 * constants; the class only keeps these values and does no parsing or calculation.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class SpreadsInfo {
    public static final int MARGIN_TYPE_VALUE = 0;
    public static final int MARGIN_TYPE_MAXIMAL = 1;
    public static final int MARGIN_TYPE_CME_INTER = 2;
    public static final int MARGIN_TYPE_CME_INTRA = 3;

    public final String margin;
    public final String legs_a;
    public final String legs_b;

    public final int margin_type;

    @Keep
    public SpreadsInfo(String legs_a, String legs_b, int margin_type, String margin) {
        this.legs_a = legs_a;
        this.legs_b = legs_b;

        this.margin_type = margin_type;
        this.margin = margin;
    }
}

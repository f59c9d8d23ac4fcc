/*
 * Holds one level of a book as a volume at a price, with a type code from the HST_BOOK_TYPE
 * constants; the private constructor is its only way to be built.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class RowBook {

    public static final int HST_BOOK_TYPE_RESET = 0;
    public static final int HST_BOOK_TYPE_SELL  = 1;
    public static final int HST_BOOK_TYPE_BUY   = 2;

    public static final int HST_BOOK_TYPE_SELL_MARKET = 3;
    public static final int HST_BOOK_TYPE_BUY_MARKET  = 4;

    public final long volume;
    public final double price;
    public final int type;

    @Keep
    private RowBook(long volume, double price, int type) {
        this.volume = volume;
        this.price = price;
        this.type = type;
    }
}

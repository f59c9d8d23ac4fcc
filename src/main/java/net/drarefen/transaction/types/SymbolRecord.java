/*
 * Holds one symbol search hit: the symbol's id, name, description and path, its rank, the matched
 * span, and why it matched. The private constructor receives the match reason as an int and
 * converts it to MatchReason.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class SymbolRecord {
    public final long id;
    public final String symbol;
    public final String description;
    public final String path;
    public final int rank;
    //  Starting position of the match
    public final int start;
    //  Length of the match
    public final int length;
    public final MatchReason reason;

    @Keep
    private SymbolRecord(long id, String symbol, String description, String path, int rank, int start, int length, int reason) {
        this.id = id;
        this.symbol = symbol;
        this.description = description;
        this.path = path;
        this.rank = rank;
        this.start = start;
        this.length = length;
        this.reason = MatchReason.fromOrdinal(reason);
    }

    @Override
    public String toString() {
        // String conversion, for example in concatenation, gives only the symbol name.
        return symbol;
    }

    public enum MatchReason {
        NONE,
        BY_NAME,
        BY_DESCRIPTION,
        BY_CATEGORY,
        BY_EXCHANGE;

        /**
         * Index 0 and any index outside the enum map to NONE. For example, 2 gives BY_DESCRIPTION,
         * while 7 and -1 both give NONE.
         */
        static MatchReason fromOrdinal(int ordinal) {
            return ordinal > 0 && ordinal < values().length ? values()[ordinal] : NONE;
        }
    }
}

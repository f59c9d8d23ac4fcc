/*
 * Mutable counts of total, canceled and filled entries.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class HistoryInfoRecord {
    @Keep public int total;
    @Keep public int canceled;
    @Keep public int filled;
}

/*
 * Immutable title and value string pair, created only through the private constructor.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class DataWindowRecord {
    public final String title;
    public final String value;

    @Keep private DataWindowRecord(final String title, final String value) {
        this.title = title;
        this.value = value;
    }
}

/*
 * Mutable pair of deposit and withdrawal URL strings, both set by the constructor and reassignable
 * afterwards.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class ConGroupRecord {
    public String deposit_url;
    public String withdrawal_url;

    @Keep
    public ConGroupRecord(final String deposit_url, final String withdrawal_url) {
        this.deposit_url = deposit_url;
        this.withdrawal_url = withdrawal_url;
    }
}

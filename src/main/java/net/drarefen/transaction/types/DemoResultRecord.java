/*
 * Immutable result holding a login number and two password strings, created only through the
 * private constructor.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class DemoResultRecord {
    @Keep public final long login;
    @Keep public final String masterPassword;
    @Keep public final String investorPassword;

    @Keep private DemoResultRecord(final long login, final String masterPassword, final String investorPassword) {
        this.login = login;
        this.masterPassword = masterPassword;
        this.investorPassword = investorPassword;
    }
}
